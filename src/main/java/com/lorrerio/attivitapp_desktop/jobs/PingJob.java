/*
 * Quartz job that posts a Ping with the shop token and, on success, sets the Ably presence for
 * this device's id. A consecutive-failure count kept in the job data map, persisted between runs
 * by the annotation, drives retries: each failure stores count+1, waits the backoff delay and
 * refires at once, success resets it to 0, and past 20 the job unschedules itself.
 */
package com.lorrerio.attivitapp_desktop.jobs;

import com.lorrerio.attivitapp_desktop.Logger;
import com.lorrerio.attivitapp_desktop.comunications.AblyHandler;
import com.lorrerio.attivitapp_desktop.model.CurrentDevice;
import com.lorrerio.attivitapp_desktop.model.CurrentShop;
import com.lorrerio.attivitapp_desktop.model.CustomBackOff;
import com.lorrerio.attivitapp_desktop.model.GenericError;
import com.lorrerio.attivitapp_desktop.model.Ping;
import com.lorrerio.attivitapp_desktop.rest.RestClient;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;

import retrofit2.Response;

/**
 * This job sends a ping to the server and, on success,
 * sets the Ably presence of the current device.
 * 
 */
@PersistJobDataAfterExecution
public class PingJob implements Job {
	   
	@Override
	public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {

        JobDataMap jobData = jobExecutionContext.getJobDetail().getJobDataMap();
        Ping ping = (Ping) jobData.get("ping");
		int count = jobData.getIntValue("count");
        CustomBackOff customBO = (CustomBackOff) jobData.get("customBO");

		Logger.info("count=" + count);
		// Example: after 21 failed runs in a row count is 21, so the next run throws with all
		// triggers unscheduled and pings stop.
		if (count > 20) {
			JobExecutionException e = new JobExecutionException("Retries exceeded");
            e.setUnscheduleAllTriggers(true);
			throw e;
		}

		String s_token = CurrentShop.getInstance().getToken();
		// With no token nothing is sent and count is left as it is.
		if (s_token != null && s_token.length() > 0) {
			try {
				Response<GenericError> resp = RestClient.getInstance().postPingHttp(s_token,ping).execute();
				if (resp == null || !resp.isSuccessful()){
					JobExecutionException e2 = pingFail(jobData,count,"Connection error",customBO);
					Logger.info("error e2=" + e2);
					throw e2;
				}
				Logger.info("ping success");
				// setPresence runs inside the try, so an exception from it is counted as a failed
				// ping too.
				AblyHandler.getInstance().setPresence(CurrentDevice.getInstance().getDevice_id());
				pingSuccess(jobData);
			}
			catch(JobExecutionException e){
				throw e;
			}
			catch(Exception e){
				e.printStackTrace();
				JobExecutionException e2 = pingFail(jobData,count,"Connection error",customBO);
				Logger.info("error e2=" + e2);
				RestClient.getInstance().checkInternet();
				throw e2;
			}
		}
	}

    private JobExecutionException pingFail(JobDataMap jobData,int count, String e, CustomBackOff customBO) {
		Logger.info("ping prize fail e=" + e);
		// Only the stored value changes; the caller's count stays the same, so a run that calls
		// this twice still stores count+1.
		count++;
        jobData.putAsString("count",count);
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

    private void pingSuccess(JobDataMap jobData) {
		jobData.putAsString("count",0);
	}

}
