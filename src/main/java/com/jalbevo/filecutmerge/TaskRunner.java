/*
 * Runs one Task's doInBackground on a new thread and delivers its callbacks on the main thread of
 * the given context. onPreExecute runs on the calling thread before the thread starts.
 * publishProgress posts message 2, which reaches onProgress, and completion posts message 1
 * carrying the int result, which reaches onFinished together with the TaskMessage the task filled.
 * launch builds a fresh runner per call, so each task gets its own TaskMessage and handler.
 */
package com.jalbevo.filecutmerge;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

public class TaskRunner {

    public static TaskLauncher launch(Context context){
        return new TaskLauncher(context);
    }

    public static abstract class Task{
        private Handler handler;
        private Object[] args;

        private void setArgs(Object... args){
            this.args=args;
        }
        private void setHandler(Handler handler){
            this.handler=handler;
        }
        public abstract int doInBackground(TaskMessage taskMessage);
        /**
         * Called from doInBackground; the message reaches onProgress on the main thread.
         */
        protected void publishProgress(Object message){
            // Works only after execute has set the handler; obj carries the message to onProgress.
            handler.obtainMessage(2,message).sendToTarget();
        }
        public void onProgress(Object message,Context context){
        }
        public void onFinished(int result,TaskMessage taskMessage,Context context){

        }
        public void onPreExecute(Context context){
        }

    }

    public static class TaskMessage{
        private String message;
        public void setMessage(String message){
            this.message=message;
        }
        /**
         * Returns defaultMsg while nothing has been set.
         */
        public String getMessage(String defaultMsg) {
            if (message==null)
                return defaultMsg;
            return message;
        }
    }

    private Task task;
    private TaskMessage result=new TaskMessage();
    private Object[] args;
    private Context context;
    private Handler handler;
    public TaskRunner(Context context){
        this.context=context;
        // Bound to the main looper, so callbacks run on the UI thread whichever thread called
        // execute.
        this.handler =new Handler(context.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what){
                    case 1:
                        // arg1 carries the int that doInBackground returned.
                        task.onFinished(msg.arg1,result,TaskRunner.this.context);
                        break;
                    case 2:
                        task.onProgress(msg.obj,TaskRunner.this.context);
                        break;
                }
            }
        };
    }
    public static class TaskLauncher{
        TaskRunner runner;
        public TaskLauncher(Context context){
            runner=new TaskRunner(context);
        }
        public void execute(Task task){
            runner.execute(task);
        }
    }
    /**
     * The task and handler are stored and onPreExecute has run before start, so the background
     * thread sees them and no callback can arrive before onPreExecute.
     */
    public void execute(Task task){
        task.setArgs(args);
        this.task=task;
        Thread thread=new Thread(){
            @Override
            public void run() {
                int result=TaskRunner.this.task.doInBackground(TaskRunner.this.result);
                Message message=new Message();
                message.what=1;
                message.arg1=result;
                TaskRunner.this.handler.sendMessage(message);
            }
        };
        task.setHandler(this.handler);
        task.onPreExecute(context);
        thread.start();
    }
}
