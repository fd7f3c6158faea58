/*
 * Checks the order in which PrioritizedTaskScheduler hands tasks to its executor. The fake
 * executor only queues commands in _executed, and the test runs them one by one until none are
 * left, logging each task's name in _ran.
 */
package ch.lorleto.cr7_01.utils.concurrent;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;

public class PrioritizedTaskSchedulerTest {

    private final LinkedList<Runnable> _executed = new LinkedList<Runnable>();
    private final List<String> _ran = new ArrayList<String>();

    private Runnable task(final String name) {
        return new Runnable() {
            @Override
            public void run() {
                _ran.add(name);
            }
        };
    }

    @Test
    public void waitingTasksRunSmallestPriorityFirstNullLastAndRescheduledOnesMove() {
        PrioritizedTaskScheduler<Integer> scheduler = new PrioritizedTaskScheduler<Integer>(new Executor() {
            @Override
            public void execute(Runnable command) {
                _executed.add(command);
            }
        }, 1);
        Runnable b = task("b");
        // "running" is first in the expected order though its priority 5 is the largest, as it is
        // scheduled before any other task.
        scheduler.schedule(task("running"), 5);
        scheduler.schedule(b, 3);
        scheduler.schedule(task("null"), null);
        scheduler.schedule(task("c"), 1);
        scheduler.schedule(task("d"), 2);
        // Scheduling b again with 0 puts it ahead of c and d, and b still runs once; the null
        // priority sorts after every number.
        scheduler.schedule(b, 0);

        while (!_executed.isEmpty()) {
            _executed.poll().run();
        }

        assertEquals("[running, b, c, d, null]", _ran.toString());
    }
}
