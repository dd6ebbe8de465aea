package unnamed;

import java.util.Timer;
import java.util.TimerTask;

public final class TaskScheduler
{
    private Timer timer;
    private static TaskScheduler instance;
    
    public static TaskScheduler getInstance()
    {
        if(instance == null)
        {
            instance = new TaskScheduler();
        }
        
        return instance;
    }
    
    /**
     * Runs the runnable once, after delay milliseconds. The one Timer is created on first use and
     * shared by all tasks, so they run one after another on its single thread.
     */
    public final TimerTask schedule(Runnable runnable, long delay)
    {
        TimerTask timerTask = new RunnableTask(runnable);

        if(timer == null)
        {
            timer = new Timer();
        }
        
        timer.schedule(timerTask, delay);
        
        return timerTask;
    }  
}
