/*
 * Wraps a Runnable as a TimerTask, and each timer run calls the wrapped task's run.
 */
package unnamed;

import java.util.TimerTask;

public final class RunnableTask extends TimerTask
{
	private Runnable task;

	RunnableTask(final Runnable task)
	{
		super();
		this.task = task;
	}

	public final void run()
	{
		this.task.run();
	}
}
