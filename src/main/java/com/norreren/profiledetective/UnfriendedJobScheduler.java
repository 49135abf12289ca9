/*
 * A job service that runs FriendsFetchTask on a repeating schedule. scheduleJob builds a persisted
 * periodic job with a random id. It schedules the job only when the app has no pending jobs at
 * all, so repeated calls do not stack jobs. onStartJob stores its parameters for getJobParams and
 * starts the task. Needs API 24.
 */
package com.norreren.profiledetective;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;

import java.util.List;
import java.util.Random;

@RequiresApi(api = Build.VERSION_CODES.N)
public class UnfriendedJobScheduler extends JobService {

    private JobParameters jobParams;

    public void scheduleJob(Context context) {
        ComponentName serviceComponent = new ComponentName(context, UnfriendedJobScheduler.class);
        // The id falls in 20000..69999. Duplicate jobs are prevented by the pending-job check, not
        // by the id.
        int jobId = new Random().nextInt(50000) + 20000;
        JobInfo.Builder builder = new JobInfo.Builder(jobId, serviceComponent)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(3600000L, 3600000L * 3)
                .setPersisted(true);


        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler != null) {
            // getAllPendingJobs lists every pending job of this app, so any pending job blocks a
            // new schedule, even an unrelated one.
            if (jobScheduler.getAllPendingJobs().size() > 0) {
                Log.d("baba", "already scheduled");
            } else {
                Log.d("baba", "scheduling new");
                jobScheduler.schedule(builder.build());
            }
        }


    }


    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Log.d("baba", "onStartJob: ");
        this.jobParams = jobParameters;
        new FriendsFetchTask(UnfriendedJobScheduler.this, "job").execute();
        JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler != null) {
            List<JobInfo> pending = jobScheduler.getAllPendingJobs();
            for (int i = 0; i < pending.size(); i++) {
                Log.d("baba", String.valueOf(pending.get(i).getId()));
            }
        } else {
            Log.d("baba", "no scheduler");
        }
        // Returning true keeps the job open while the task runs, until jobFinished is called with
        // the parameters getJobParams exposes.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParams) {
        Log.d("baba", "onStopJob: ");
        // false means a job stopped early is not retried.
        return false;
    }

    public JobParameters getJobParams() {
        return jobParams;
    }

}
