package com.dalrira.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Binding is answered with an in-process stub, so the calls that reach the service can be checked
 * in order.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeechTaskManagerTest {

    /** The speech app's task service, as far as this client talks to it. */
    private static class SpeechService extends ITaskBinder.Stub {
        /**
         * Every call is logged in arrival order as "<action> <text>".
         */
        final List<String> calls = new ArrayList<>();
        ITaskCallback callback;

        @Override public boolean isTaskRunning(Task t) { return false; }
        @Override public boolean pauseTask(Task t) { calls.add("pause " + t.getText()); return true; }
        @Override public boolean postTask(Task t) { calls.add("post " + t.getText()); return true; }
        @Override public boolean resumeTask(Task t) { calls.add("resume " + t.getText()); return true; }
        @Override public boolean finishTask(Task t) { calls.add("finish " + t.getText()); return true; }
        @Override public void registerCallback(ITaskCallback cb) { callback = cb; }
        @Override public void unregisterCallback(ITaskCallback cb) { }
        @Override public void loadRecognizerGrammar(int grammar) { }
        @Override public void recognizerStartSpeechListening(int flag) { }
        @Override public void recognizerSpeechStop(int temp) { }
    }

    @Test
    public void tasksWaitUntilTheServiceConnectsThenGoInOrder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SpeechService service = new SpeechService();
        // This must match the action and package the manager binds with, or the bind stays
        // unanswered.
        Intent intent = new Intent("com.dalrira.speech.taskManagerService").setPackage("com.dalrira.speech");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.dalrira.speech", "com.dalrira.speech.TaskManagerService"), service);

        SpeechTaskManager manager = SpeechTaskManager.getInstance(app);
        Task task = Task.CreateTask();
        task.setText("seven o'clock");
        // Before the connection arrives, calls still return true but are held back; nothing
        // reaches the service yet.
        assertTrue(manager.postSpeakTask(task));
        assertTrue(manager.finishSpeakTask(task));
        assertTrue(service.calls.isEmpty());

        // Idling delivers the connection. The manager then registers its callback and replays the
        // held tasks in the order they were posted.
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(service.callback);
        assertEquals(java.util.Arrays.asList("post seven o'clock", "finish seven o'clock"), service.calls);
        // Connected now: the next task goes straight through.
        Task next = Task.CreateTask();
        next.setText("eight");
        manager.postSpeakTask(next);
        // Index 2 follows the two replayed calls.
        assertEquals("post eight", service.calls.get(2));
    }
}
