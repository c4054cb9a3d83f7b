// Stand-in for the transport runtime's job service: runs each started job on its executor,
// which reports the job finished.
package com.google.android.datatransport.runtime.scheduling.jobscheduling

import android.app.job.JobParameters
import android.app.job.JobService
import app.dispatch.MultiTaskRunnable
import java.util.concurrent.Executor
import java.util.concurrent.Executors

class JobInfoSchedulerService : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        executor.execute(MultiTaskRunnable(15, this, params))
        return true
    }

    override fun onStopJob(params: JobParameters) = true

    companion object {
        @JvmField
        val executor: Executor = Executors.newSingleThreadExecutor()
    }
}
