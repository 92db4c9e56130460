/*
 * Holds actions until a condition supplied by the caller is ready, then runs them in insertion
 * order. Each enqueue tries to flush at once. runPending must be called again after the condition
 * turns true for waiting actions to run.
 */
package valnonix.apps.vd.viewcontainer.widget.queue;

import java.util.ArrayList;
import java.util.List;

public class DeferredActionQueue {

    private Condition condition;
    private List<Action> callbacks = new ArrayList<>(4);


    public DeferredActionQueue(Condition c) {
        condition = c;
    }


    // Runs and drops all queued actions once the condition holds.
    public void runPending() {
        if (condition.isReady()) {
            for (Action callback : callbacks) {
                callback.run();
            }
            callbacks.clear();
        }
    }


    public void enqueue(Action cb) {
        callbacks.add(cb);
        runPending();
    }


    public interface Condition {
        boolean isReady();
    }


    public interface Action {
        void run();
    }

}
