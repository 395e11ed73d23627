/*
 * Quartz job that posts an Event from the job data map using the shop's current token, logging
 * success. A failed status or an exception during the post goes through eventFail, which waits the
 * backoff delay and rethrows with an immediate refire.
 */
package com.lorrerio.attivitapp_desktop.jobs;

import com.lorrerio.attivitapp_desktop.Logger;
import com.lorrerio.attivitapp_desktop.model.CurrentShop;
import com.lorrerio.attivitapp_desktop.model.CustomBackOff;
import com.lorrerio.attivitapp_desktop.model.Event;
import com.lorrerio.attivitapp_desktop.model.GenericError;
import com.lorrerio.attivitapp_desktop.rest.RestClient;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;

import retrofit2.Response;

/*
 * Posts an event to the server.
 */

@PersistJobDataAfterExecution
public class EventJob implements Job {
	   
	@Override
	public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        JobDataMap jobData = jobExecutionContext.getJobDetail().getJobDataMap();

        Event event = (Event) jobData.get("event");
		// Both values are cast without checks, so the scheduler must store an Event under event
		// and a CustomBackOff under customBO.
		CustomBackOff customBO = (CustomBackOff) jobData.get("customBO");
		try {
			String mAccessToken = CurrentShop.getInstance().getToken();
			System.out.println("Sending \"turn off\" event");
			Response<GenericError> resp_error = RestClient.getInstance().postEventHttp(mAccessToken,event);
			if (resp_error.isSuccessful()){
				Logger.info("event success");
			}
			else {
				throw eventFail("Server error",customBO);
			}
		}
		catch (JobExecutionException e){
			throw e;
		}
		catch (Exception e){
            e.printStackTrace();
            JobExecutionException e2 = eventFail("Connection error",customBO);
            Logger.info("error e2=" + e2);
            throw e2;
		}

	}

	/**
	 * Returns a plain exception, without sleep or refire, when RestClient reports authentication
	 * lost; otherwise blocks this thread for customBO's next delay, then marks the exception to
	 * refire at once.
	 */
	private JobExecutionException eventFail(String e,CustomBackOff customBO) {
		Logger.info("ping fail e=" + e);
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
