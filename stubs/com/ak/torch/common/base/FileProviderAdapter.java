// Stand-in for the Torch ad engine's file-provider hook (held in Config, never called by the shell).
package com.ak.torch.common.base;

public interface FileProviderAdapter {
}
