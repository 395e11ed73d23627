/*
 * Quartz job that posts a ReceiptPost from the job data map with a blocking call, using no shop
 * token. Success is logged, a 409 response is logged and accepted, and any other status or
 * exception goes through receiptFail, which waits the backoff delay and asks Quartz to refire at
 * once; exceptions also trigger RestClient.checkInternet.
 */
package com.lorrerio.attivitapp_desktop.jobs;

import com.lorrerio.attivitapp_desktop.Logger;
import com.lorrerio.attivitapp_desktop.model.CustomBackOff;
import com.lorrerio.attivitapp_desktop.model.ReceiptPost;
import com.lorrerio.attivitapp_desktop.model.ReceiptResponse;
import com.lorrerio.attivitapp_desktop.rest.RestClient;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;

import retrofit2.Response;

/**
 * This job posts a receipt to the server.
 * 
 */
@PersistJobDataAfterExecution
public class ReceiptJob implements Job {

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        JobDataMap jobData = jobExecutionContext.getJobDetail().getJobDataMap();
        ReceiptPost receipt = (ReceiptPost) jobData.get("receipt");
        CustomBackOff customBO = (CustomBackOff) jobData.get("customBO");
        try {
            Response<ReceiptResponse> receiptResponse = RestClient.getInstance().postReceiptsHttp(receipt).execute();
            if (receiptResponse.isSuccessful()) {
                Logger.info("receipt success");
            } else {
                Logger.info("receipt NOT success");
				int status_code = receiptResponse.code();
				// Example: a 500 response takes this branch and is retried, while a 409 is never
				// retried.
				if (status_code != 409) {
					throw receiptFail(jobData, "Server error", customBO);
				} else {
					// 409 (conflict) is not retried, only logged
					Logger.info(receiptResponse.errorBody().string());
				}
            }
		} catch (JobExecutionException e) {
			throw e;
		} catch (Exception e) {
            JobExecutionException e2 = receiptFail(jobData, "Connection error", customBO);
			Logger.info("error e2=" + e2);
            RestClient.getInstance().checkInternet();
            throw e2;
		}
	}

    /**
     * When RestClient reports authentication lost, the exception is returned without sleeping or
     * refire, so Quartz does not rerun the job; otherwise this worker thread blocks for the next
     * backoff delay first, and an interrupted sleep is printed and still refires.
     */
    private JobExecutionException receiptFail(JobDataMap jobData, String e, CustomBackOff customBO) {
		Logger.info("receipt fail e=" + e);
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
