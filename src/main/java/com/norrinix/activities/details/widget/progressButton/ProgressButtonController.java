/*
 * Drives a ProgressButton through one app's download and install lifecycle. refreshProgressButton
 * draws the starting look, either from the installed package's version or from a stored download
 * record that is read on an io thread. Clicks are then routed by the state tag that
 * ProgressButtonStateUpdater last wrote on the button: they either start a download (after a
 * network check, or by reporting the click) or request a pause. Live events arrive through
 * downloadListener, which InterfaceContext holds under the app's uuid, and each event redraws the
 * button on the main thread. The button is held only weakly, so each step fetches it again and
 * skips drawing when it is gone.
 */
package com.norrinix.activities.details.widget.progressButton;

import android.content.Context;
import android.widget.Toast;

import com.norrinix.activities.details.click.ClickInfo;
import com.dalrira.lib.dialog.IDialogNormalOnClickCallback;
import com.norrinix.activities.details.dialog.NormalDialog;
import com.norrinix.activities.details.util.NetworkUtils;
import com.norrinix.activities.details.util.SizeUtils;
import com.norrinix.aidl.AppDetails;
import com.norrinix.aidl.IDownloadAppListener;
import com.norrinix.aidl.InterfaceContext;
import com.norrinix.cache.downloader.AppInstallUtils;
import com.norrinix.common.utils.Logger;
import com.norrinix.config.ReaperDownloadInfo;
import com.norrinix.config.db.ReaperConfigDB;
import com.norrinix.loader.R;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;

public class ProgressButtonController {
    private static final String TAG = "ProgressButtonController";

    /**
     * Context given at construction, used for InterfaceContext, the database, toasts and string
     * lookups; the context passed to the click methods is the one given to the dialog and to click
     * reporting.
     */
    private Context context;
    /**
     * Weak, so the controller does not keep the view alive; every use reads it again and tolerates
     * null.
     */
    private WeakReference<ProgressButton> buttonRef;
    private AppDetails appDetails;
    /**
     * Picks the text colour for the install and pending states, and is also passed as the flag
     * that chooses the short downloading label.
     */
    private boolean useAltStyle;
    /**
     * Registered with InterfaceContext under the app uuid. Its callbacks come through a Binder
     * stub and may run off the main thread, so each one posts its view update to the main thread
     * via Observable.just(...).observeOn; the emitted string serves only as a label.
     */
    private IDownloadAppListener downloadListener = new IDownloadAppListener.Stub() {
        @Override
        public void onPending(String uuid) {
            Logger.d(TAG, "onPending. uuid: " + uuid);
            // Held as final so the main-thread consumer draws on the same instance that was
            // checked for null.
            final ProgressButton button = buttonRef.get();
            if (button != null) {
                Observable.just("onPending")
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(@NonNull String s) throws Exception {
                                updatePendingState(s);
                            }

                            private void updatePendingState(String s) {
                                ProgressButtonStateUpdater.showPendingState(
                                        context,
                                        button,
                                        false,
                                        useAltStyle
                                );
                            }
                        });
            } else {
                Logger.d(TAG, "onPending. progressButton is null, uuid: " + uuid);
            }
        }

        @Override
        public void onDownloadProgress(String uuid, final int progress) {
            Logger.d(TAG, "onDownloadProgress. uuid: " + uuid + " progress: " + progress);
            final ProgressButton button = buttonRef.get();
            // Unlike the other callbacks, progress updates also require the button to be attached
            // to a window, that is, to have a non-null window token.
            if (button != null && button.getWindowToken() != null) {
                Observable.just("onDownloadProgress")
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(@NonNull String s) throws Exception {
                                updateDownloadProgress(s);
                            }

                            private void updateDownloadProgress(String s) {
                                // true makes the updater call setProgressText rather than
                                // setProgress.
                                ProgressButtonStateUpdater.showDownloadingState(
                                        context,
                                        button,
                                        progress,
                                        true,
                                        useAltStyle
                                );
                            }
                        });
            } else {
                Logger.d(TAG, "onDownloadProgress. progressButton is null, uuid: " + uuid
                        + " progress: " + progress);
            }
        }

        @Override
        public void onDownloadComplete(String uuid) {
            Logger.d(TAG, "onDownloadComplete. uuid: " + uuid);
            final ProgressButton button = buttonRef.get();
            if (button != null) {
                Observable.just("onDownloadComplete")
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(@NonNull String s) throws Exception {
                                updateDownloadComplete(s);
                            }

                            private void updateDownloadComplete(String s) {
                                // Completion draws the install state with failed=true, which tags
                                // the button 5, so a later click takes the download branch.
                                ProgressButtonStateUpdater.showInstallState(
                                        context,
                                        button,
                                        useAltStyle,
                                        true
                                );
                            }
                        });
            } else {
                Logger.d(TAG, "onDownloadComplete. progressButton is null, uuid: " + uuid);
            }
        }

        @Override
        public void onPaused(String uuid) {
            Logger.d(TAG, "onPaused. uuid: " + uuid);
            final ProgressButton button = buttonRef.get();
            if (button != null) {
                Observable.just("onPaused")
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(@NonNull String s) throws Exception {
                                updatePausedState(s);
                            }

                            private void updatePausedState(String s) {
                                ProgressButtonStateUpdater.showPausedState(
                                        context,
                                        button
                                );
                            }
                        });
            } else {
                Logger.d(TAG, "onPaused. progressButton is null, uuid: " + uuid);
            }


            // After a pause the listener is detached by uuid; requestDownload and
            // applyDownloadInfo add it again.
            InterfaceContext.getInstance(context).removeDownloadAppListener(appDetails.getUuid());
        }

        @Override
        public void onError(String uuid, String msg) {
            Logger.d(TAG, "onError. uuid: " + uuid + " msg: " + msg);
            final ProgressButton button = buttonRef.get();
            if (button != null) {
                Observable.just("onError")
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(@NonNull String s) throws Exception {
                                updateErrorState(s);
                            }

                            private void updateErrorState(String s) {
                                // An error reuses the paused look (tag 3), so the next click
                                // starts the download again; the listener stays registered here.
                                ProgressButtonStateUpdater.showPausedState(context, button);
                            }
                        });
            } else {
                Logger.d(TAG, "onError. progressButton is null, uuid: " + uuid + " msg: " + msg);
            }
        }

        @Override
        public void onInstalling(String uuid) {
            Logger.d(TAG, "onInstalling. uuid: " + uuid);
            final ProgressButton button = buttonRef.get();
            if (button != null) {
                Observable.just("onInstalling")
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(@NonNull String s) throws Exception {
                                updateInstallingState(s);
                            }

                            private void updateInstallingState(String s) {
                                ProgressButtonStateUpdater.showInstallingState(context, button);
                            }
                        });
            } else {
                Logger.d(TAG, "onInstalling. progressButton is null, uuid: " + uuid);
            }
        }

        @Override
        public void onInstalled(String uuid) {
            Logger.d(TAG, "onInstalled. uuid: " + uuid);
            final ProgressButton button = buttonRef.get();
            if (button != null) {
                Observable.just("onInstalled")
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(@NonNull String s) throws Exception {
                                updateInstalledState(s);
                            }

                            private void updateInstalledState(String s) {
                                ProgressButtonStateUpdater.showOpenState(context, button);
                            }
                        });
            } else {
                Logger.d(TAG, "onInstalled. progressButton is null, uuid: " + uuid);
            }


            // Installation ends the lifecycle, so the listener is detached here just as after a
            // pause.
            InterfaceContext.getInstance(context).removeDownloadAppListener(appDetails.getUuid());
        }

        @Override
        public void onInstallFailed(String uuid) {
            Logger.d(TAG, "onInstallFailed. uuid: " + uuid);
            final ProgressButton button = buttonRef.get();
            if (button != null) {
                Observable.just("onInstallFailed")
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(@NonNull String s) throws Exception {
                                updateInstallFailedState(s);
                            }

                            private void updateInstallFailedState(String s) {
                                // A failed install draws the same failed install state (tag 5) as
                                // download completion.
                                ProgressButtonStateUpdater.showInstallState(
                                        context,
                                        button,
                                        useAltStyle,
                                        true
                                );
                            }
                        });
            } else {
                Logger.d(TAG, "onInstallFailed. progressButton is null, uuid: " + uuid);
            }
        }

    };

    /**
     * Does no work on its own; call refreshProgressButton to draw the first state.
     */
    public ProgressButtonController(Context context,
                                    ProgressButton progressButton,
                                    AppDetails appDetails, boolean useAltStyle) {
        this.context = context;
        this.buttonRef = new WeakReference<>(progressButton);
        this.appDetails = appDetails;
        this.useAltStyle = useAltStyle;
    }

    /**
     * Chooses between the open state and the stored download state. Example: an installed
     * versionCode of 5 against an ad versionCode of 7 gives 5 >= 7, which is false, so the
     * database record drives the button; 7 against 7 shows open. If either code is 0, the plain
     * installed check stands.
     */
    public void refreshProgressButton() {
        boolean isInstalled = AppInstallUtils.isInstalled(
                context, appDetails.getPackageName()
        );
        if (isInstalled) {
            int appVersionCode = AppInstallUtils.getInstalledVersionCode(
                    context, appDetails.getPackageName()
            );
            int adVersionCode = appDetails.getVersionCode();
            Logger.d(TAG, "refreshProgressButton. adVersionCode: " + adVersionCode
                    + " appVersionCode: " + appVersionCode);
            // An older installed version counts as not installed
            if (adVersionCode != 0 && appVersionCode != 0) {
                isInstalled = appVersionCode >= adVersionCode;
            }
        }
        if (isInstalled) {
            ProgressButton progressButton = buttonRef.get();
            if (progressButton != null) {
                ProgressButtonStateUpdater.showOpenState(context, progressButton);
            }
        } else {
            // The database lookup runs on an io thread and the result is applied on the main
            // thread; a missing record goes to the error consumer instead of onNext.
            Observable.create(new ObservableOnSubscribe<ReaperDownloadInfo>() {
                @Override
                public void subscribe(@NonNull ObservableEmitter<ReaperDownloadInfo> e)
                        throws Exception {
                    ReaperDownloadInfo downloadInfo = ReaperConfigDB
                            .getInstance(context)
                            .queryDownloadInfo(appDetails.getUuid());
                    if (downloadInfo != null) {
                        e.onNext(downloadInfo);
                    } else {
                        e.onError(null);
                    }
                }
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            new Consumer<ReaperDownloadInfo>() {
                                @Override
                                public void accept(@NonNull ReaperDownloadInfo downloadInfo)
                                        throws Exception {
                                    applyInfo(downloadInfo);
                                }

                                private void applyInfo(ReaperDownloadInfo downloadInfo) {
                                    applyDownloadInfo(downloadInfo);
                                }
                            },
                            new Consumer<Throwable>() {
                                @Override
                                public void accept(@NonNull Throwable throwable) throws Exception {
                                    onLoadError(throwable);
                                }

                                // Reached when no record exists or the lookup throws; the button
                                // shows the plain install state with tag 0.
                                private void onLoadError(Throwable throwable) {
                                    ProgressButton progressButton = buttonRef.get();
                                    if (progressButton != null) {
                                        ProgressButtonStateUpdater.showInstallState(
                                                context,
                                                progressButton,
                                                useAltStyle,
                                                false
                                        );
                                    }
                                }
                            }
                    );
        }
    }

    /**
     * Local path: a click that downloads goes through the network check, and hasPaused set to true
     * suppresses the pause request.
     */
    public void onClickProgressButton(Context context, boolean hasPaused) {
        onClickProgressButton(context, true, null, hasPaused);
    }

    /**
     * Reporting path: no download is requested directly and the click coordinates are reported via
     * onComponentClicked; the pause request is never suppressed here.
     */
    public void onClickProgressButton(Context context, ClickInfo clickInfo) {
        onClickProgressButton(context, false, clickInfo, false);
    }

    /**
     * Dispatches on the integer tag that ProgressButtonStateUpdater last stored under
     * tag_progress_button_download_state; a missing button or tag counts as -1.
     */
    private void onClickProgressButton(final Context context,
                                       boolean localControl,
                                       ClickInfo clickInfo,
                                       boolean hasPaused) {
        int progressButtonState;
        ProgressButton progressButton = buttonRef.get();
        Object tag;
        if (progressButton != null) {
            tag = progressButton.getTag(R.id.tag_progress_button_download_state);
        } else {
            tag = null;
        }
        if (tag != null) {
            // The updater stores the tag as a boxed Integer, so this cast unboxes it.
            int type = (int) tag;
            progressButtonState = type;
        } else {
            progressButtonState = -1;
        }
        switch (progressButtonState) {
            /**
             * 用户点击普通进度条（未知状态或者"打开","重新下载"状态），都为点击下载.
             * 下载前：首先检查网络类型，如果网络需要提示且用户仍继续，则开始下载.
             * 如果网络类型不用提示，则直接下载.
             */
            case -1:
            // Tags 0 and 5 come from showInstallState, 3 from showPausedState, 4 from
            // showRetryState and 7 from showOpenState. Tags 1 (pending) and 6 (installing) fall to
            // default, so the click is ignored.
            case 0:
            case 3:
            case 4:
            case 5:
            case 7:
                if (localControl) {
                    startDownloadWithNetworkCheck(context);
                } else { // 通知广告物料,监测到用户下载
                    requestDownload(context, false, clickInfo);
                }
                break;

            /**
             * 用户点击进度条（下载中），暂停下载.
             */
            case 2:
                // Tag 2 is set only by showDownloadingState. hasPaused lets a caller that has
                // already paused skip a second request, and the look changes only when onPaused
                // redraws it.
                if (!hasPaused) {
                    // Uses the stored context, not the one passed in.
                    InterfaceContext.getInstance(this.context)
                            .requestPause(appDetails.getUuid());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Maps a stored download_state to a look. The listener is added before the null-button check,
     * so registration does not depend on whether the view still exists.
     */
    private void applyDownloadInfo(ReaperDownloadInfo downloadInfo) {
        int state = downloadInfo.download_state;
        // Only these states get the listener; states 3, 5, 7 and 8 receive just the one-time
        // drawing below.
        if (state == -1
                || state == 1
                || state == 2
                || state == 4
                || state == 6) {
            InterfaceContext.getInstance(context).addDownloadAppListener(
                    appDetails.getUuid(), downloadListener
            );
        }

        ProgressButton progressButton = buttonRef.get();
        if (progressButton == null) {
            return;
        }

        switch (state) {
            case -1:
            case 4:
            case 8:
                // -1 gives the plain install state (tag 0), while 4 and 8 give the failed one (tag
                // 5).
                boolean failed = state != -1;
                ProgressButtonStateUpdater.showInstallState(
                        context,
                        progressButton,
                        useAltStyle,
                        failed
                );
                break;
            case 1:
                // true also resets the drawing state to 0 and applies the style colour, which a
                // live onPending leaves unchanged.
                ProgressButtonStateUpdater.showPendingState(
                        context,
                        progressButton,
                        true,
                        useAltStyle
                );
                break;
            case 2:
                // false draws the stored percentage with setProgress instead of the
                // setProgressText used for live progress events.
                ProgressButtonStateUpdater.showDownloadingState(
                        context,
                        progressButton,
                        downloadInfo.download_progress,
                        false,
                        useAltStyle
                );
                break;
            case 3:
            case 5:
                // showPausedState does not touch progress, so the stored percentage is set first.
                progressButton.setProgress(downloadInfo.download_progress);
                ProgressButtonStateUpdater.showPausedState(
                        context,
                        progressButton
                );
                break;
            case 6:
                ProgressButtonStateUpdater.showInstallingState(context, progressButton);
                break;
            case 7:
                ProgressButtonStateUpdater.showInstallState(
                        context,
                        progressButton,
                        useAltStyle,
                        false
                );
                break;
            default:
                break;
        }
    }

    /**
     * A network type of -1 only shows a toast, 0 asks through a dialog, 1 and 9 download at once,
     * and any other value is only logged. The lookup and the toast use the stored context; the
     * dialog uses the caller's.
     */
    private void startDownloadWithNetworkCheck(Context context) {
        int networkType = NetworkUtils.getNetworkType(this.context);
        if (networkType == -1) {
            Toast.makeText(this.context, this.context.getString(
                    R.string.toast_network_exception), Toast.LENGTH_SHORT
            ).show();
        } else if (networkType == 0) {
            // Mobile data: ask the user before downloading
            showMobileDataDialog(context);
        } else if (networkType == 1
                || networkType == 9) {
            requestDownload(context, true, null);
        } else {
            Logger.e(TAG, "networkType is exception");
        }
    }

    private void requestDownload(Context context, boolean local, ClickInfo clickInfo) {
        // The listener is registered before acting so that it is in place for the callbacks that
        // follow; local=true asks InterfaceContext to download the app, otherwise only the click
        // is reported.
        InterfaceContext interfaceContext = InterfaceContext.getInstance(this.context);
        interfaceContext.addDownloadAppListener(
                appDetails.getUuid(), downloadListener
        );
        if (local) {
            interfaceContext.requestDownloadApp(appDetails.getUuid());
        } else { // 通知物料,监测到用户下载
            notifyComponentClicked(context, clickInfo);
        }
    }

    // 通知广告物料,监测到用户下载
    private void notifyComponentClicked(Context context, ClickInfo clickInfo) {
        // Without ClickInfo nothing is reported and no download starts, even though
        // requestDownload has already registered the listener; only an error is logged.
        if (clickInfo != null) {
            InterfaceContext.getInstance(context)
                    .onComponentClicked(appDetails.getUuid(), null,
                            clickInfo.getDownX(),
                            clickInfo.getDownY(),
                            clickInfo.getUpX(),
                            clickInfo.getUpY());
        } else {
            Logger.e(TAG, "onComponentClicked clickInfo is null, pkName: " + appDetails.getPackageName());
        }
    }

    private void showMobileDataDialog(final Context context) {
        // A size of 0 selects the prompt without a size. Otherwise the size in MB is formatted
        // with at most two decimals, so 12.5 stays "12.5" and 3.0 becomes "3".
        long pkgSize = appDetails.getPkgSize();
        String prompt;
        if (pkgSize != 0) {
            DecimalFormat df = new DecimalFormat("#.##");
            String mSize = df.format(SizeUtils.bytesToMb(pkgSize));
            prompt = String.format(this.context.getString(
                    R.string.dialog_mobile_prompt_content), mSize
            );
        } else {
            prompt = this.context.getString(R.string.dialog_mobile_prompt_content_no_pkg_size);
        }
        NormalDialog normalDialog = new NormalDialog();
        normalDialog.show(context, this.context.getString(R.string.dialog_mobile_prompt_title),
                prompt, this.context.getString(R.string.cancel),
                this.context.getString(R.string.dialog_mobile_prompt_download),
                true, true, new IDialogNormalOnClickCallback() {
                    @Override
                    public void clickCallback(boolean isConfirm) {
                        // Only confirming starts the download; cancelling leaves the button as it
                        // was.
                        if (isConfirm) {
                            requestDownload(context, true, null);
                        }
                    }
                });
    }
}
