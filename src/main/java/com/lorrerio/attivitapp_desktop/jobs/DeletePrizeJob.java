/*
 * Quartz job that deletes a user's gift on the server with a blocking call, taking user_id and a
 * CustomBackOff from the job data map. Success is logged, a 409 response is logged and accepted,
 * and any other error or exception goes through prizeFail, which waits the backoff delay and asks
 * Quartz to refire the job at once.
 */
package com.lorrerio.attivitapp_desktop.jobs;

import com.lorrerio.attivitapp_desktop.Logger;
import com.lorrerio.attivitapp_desktop.model.CurrentShop;
import com.lorrerio.attivitapp_desktop.model.CustomBackOff;
import com.lorrerio.attivitapp_desktop.model.GenericError;
import com.lorrerio.attivitapp_desktop.rest.RestClient;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;

import retrofit2.Response;

/*
 * Deletes the gift of a user on the server.
 */

@PersistJobDataAfterExecution
public class DeletePrizeJob implements Job {
	   
	@Override
	public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {

        JobDataMap jobData = jobExecutionContext.getJobDetail().getJobDataMap();

        String user_id = (String) jobData.get("user_id");
        CustomBackOff customBO = (CustomBackOff) jobData.get("customBO");

		Logger.info( "onRun DELETE PRIZE" );

		// An empty user_id ends the run with no request and no retry.
		if (user_id.length() <= 0)
			return;

        String mAccessToken = CurrentShop.getInstance().getToken();
        try {
			Response<GenericError> resp_error = RestClient.getInstance().deleteGiftHttp(mAccessToken,user_id).execute();
			if (resp_error.isSuccessful()){
				Logger.info("prize success");
			}
			else {
				int status_code = resp_error.code();
				if (status_code != 409) {
					throw prizeFail(jobData, "Server error", customBO);
				}
				else {
					// 409 (conflict) is not retried, only logged
					Logger.info(resp_error.errorBody().string());
				}
			}
		}
		catch (JobExecutionException e){
			throw e;
		}
		catch (Exception e){
            JobExecutionException e2 = prizeFail(jobData,"Connection error",customBO);
			Logger.info("error e2=" + e2);
            throw e2;
		}
	}

    /**
     * Builds the exception to throw; when authentication is lost it returns without sleeping or
     * refire, so the job is not rerun. Otherwise the sleep blocks this worker thread for the next
     * backoff delay before the immediate refire, which spaces the retries.
     */
    private JobExecutionException prizeFail(JobDataMap jobData, String e, CustomBackOff customBO) {
		Logger.info("delete prize fail e=" + e);
        JobExecutionException e2 = new JobExecutionException(e);
        if (RestClient.isAuthenticationLost()) return e2;
		int bo = customBO.getNextDelay();
		Logger.info("sleep for bo=" + bo);
		try {
			Thread.sleep(bo);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
        e2.setRefireImmediately(true);
		return e2;
	}
}
