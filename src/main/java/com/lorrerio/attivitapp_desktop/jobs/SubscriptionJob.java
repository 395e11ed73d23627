/*
 * Quartz job that posts a SubscriptionProductPost with the shop's current token using a blocking
 * call. Unlike the receipt and prize jobs, every failure, including a null response or a 409, goes
 * through subscriptionFail, which waits the backoff delay and asks Quartz to refire at once.
 */
package com.lorrerio.attivitapp_desktop.jobs;

import com.lorrerio.attivitapp_desktop.Logger;
import com.lorrerio.attivitapp_desktop.model.CurrentShop;
import com.lorrerio.attivitapp_desktop.model.CustomBackOff;
import com.lorrerio.attivitapp_desktop.model.GenericError;
import com.lorrerio.attivitapp_desktop.model.SubscriptionProductPost;
import com.lorrerio.attivitapp_desktop.rest.RestClient;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;

import retrofit2.Response;

/**
 * This job posts a subscription product to the server.
 *
 */
@PersistJobDataAfterExecution
public class SubscriptionJob implements Job {

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        JobDataMap jobData = jobExecutionContext.getJobDetail().getJobDataMap();
        SubscriptionProductPost sprod = (SubscriptionProductPost) jobData.get("subscription");
        CustomBackOff customBO = (CustomBackOff) jobData.get("customBO");
        String mAccessToken = CurrentShop.getInstance().getToken();
        try {
            Response<GenericError> resp_error = RestClient.getInstance().postSubscriptionHttp(mAccessToken, sprod).execute();
            // A null response is treated like an unsuccessful one rather than dereferenced.
            if (resp_error != null && resp_error.isSuccessful()) {
                Logger.info("subscription success");
            } else {
                JobExecutionException e2 = subscriptionFail(jobData, "Connection error", customBO);
                Logger.info("error e2=" + e2);
                throw e2;
            }
		} catch (JobExecutionException e) {
			throw e;
		} catch (Exception e) {
            // Exceptions from the post also trigger RestClient.checkInternet before the retry is
            // prepared.
            RestClient.getInstance().checkInternet();
            e.printStackTrace();
            JobExecutionException e2 = subscriptionFail(jobData, "Connection error", customBO);
			Logger.info("error e2=" + e2);
            throw e2;
		}
	}

    /**
     * Returns the exception without sleep or refire when authentication is lost, so the job stops;
     * otherwise blocks this worker thread for the next backoff delay, then marks the exception for
     * immediate refire.
     */
    private JobExecutionException subscriptionFail(JobDataMap jobData, String e, CustomBackOff customBO) {
		Logger.info("ping prize fail e=" + e);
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
