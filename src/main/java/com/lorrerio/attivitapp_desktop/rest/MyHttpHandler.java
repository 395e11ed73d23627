/*
 * Receives JSON POST requests through the JDK's built-in HTTP server, takes the "amount" field
 * from the body, rounds it to two decimals and posts it as a paid receipt for the current user
 * through RestClient. handle reads the body, readHttpPOSTDatas parses and validates it,
 * postPaidReceipt builds the ReceiptPost from the CurrentUser singleton, and printResponse replies
 * with HTTP 200 and a processed flag in every case. Any request that is not a JSON POST skips
 * parsing and is answered with processed false.
 */
package com.lorrerio.attivitapp_desktop.rest;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.lorrerio.attivitapp_desktop.Logger;
import com.lorrerio.attivitapp_desktop.LorrerioApplication;
import com.lorrerio.attivitapp_desktop.comunications.AblyHandler;
import com.lorrerio.attivitapp_desktop.model.CurrentUser;
import com.lorrerio.attivitapp_desktop.model.GenericCallback;
import com.lorrerio.attivitapp_desktop.model.ReceiptPost;
import com.lorrerio.attivitapp_desktop.model.ReceiptResponse;
import com.lorrerio.attivitapp_desktop.model.RegisterBill;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;

public class MyHttpHandler implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // Stays false for requests that are not JSON POSTs, and for any body that fails parsing,
        // validation or posting.
        boolean processed = false;

        if (isJsonPost(exchange)) {
            // get entire payload in a StringBuilder
            BufferedReader r = new BufferedReader( new InputStreamReader(exchange.getRequestBody()) );
            String inputLine;
            StringBuilder total = new StringBuilder();

            // readLine drops line breaks, so a pretty-printed JSON body is joined into one line,
            // which still parses because JSON ignores whitespace between tokens.
            while ((inputLine = r.readLine()) != null) {
                total.append(inputLine);
            }

            processed = readHttpPOSTDatas(total);
        }

        printResponse(exchange, processed );
    }

    private boolean isJsonPost( HttpExchange exchange ) {
    	// getFirst returns null when no Content-Type is sent, so the null check must come before
    	// toLowerCase; contains also accepts values such as application/json; charset=utf-8.
    	String header = exchange.getRequestHeaders().getFirst("Content-Type");
        return "POST".equals( exchange.getRequestMethod() ) &&
                header != null &&
        		header.toLowerCase().contains("application/json");
    }

    private void printResponse( HttpExchange exchange, boolean processed ) throws IOException {
        String response = processed ? "{\"processed\": true}" : "{\"processed\": false}";
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // The length passed is the character count; both fixed replies are ASCII, so it equals the
        // number of bytes written.
        exchange.sendResponseHeaders(200, response.length());
        OutputStream os = exchange.getResponseBody();
        os.write(response.getBytes());
        os.close();
    }
    
    private boolean readHttpPOSTDatas(StringBuilder data) {
        RegisterBill bill = null;

        try {
        	Logger.info("http read body="+data);
        	
        	JsonParser parser = new JsonParser();
			// A body that is not a JSON object makes getAsJsonObject throw, which the catch below
			// turns into false.
			JsonObject json = parser.parse(data.toString()).getAsJsonObject();
			
			// A missing or null amount returns false before any receipt is built or sent.
			if( !json.has("amount") || json.get("amount").isJsonNull() )
				return false;
			
			Gson gson = new Gson();
			bill = gson.fromJson(json, RegisterBill.class);
			// HALF_UP at scale 2 turns, for example, 7.126 into 7.13 and 3 into 3.00 before the
			// value goes back to a double.
			BigDecimal bd = new BigDecimal(bill.getAmount()).setScale(2, RoundingMode.HALF_UP);
	    	final double amount = bd.doubleValue();
	        
	        return postPaidReceipt(amount);

        }catch (Exception e){
            e.printStackTrace();
        }
        
        return false;
        
    }

 
    private boolean postPaidReceipt( final double amount ){
        Logger.info("paid :"+amount);

        // No current user, or one whose id is "404", returns false without calling the server.
        if (CurrentUser.getInstance()==null || CurrentUser.getInstance().getId().equals("404"))
        	return false;
        
        // pass_content is null when the user has no pass object.
        final String pass_content = CurrentUser.getInstance().getPass_object() != null ? 
        		CurrentUser.getInstance().getPass_object().getPass_content() : null;
        		
        final ReceiptPost receiptPost = new ReceiptPost(
        		CurrentUser.getInstance().getId(), 
        		amount, 
        		CurrentUser.getInstance().getPass(), 
        		pass_content, 
        		CurrentUser.getInstance().isFrom_qr_code(), 
        		false, 
        		CurrentUser.getInstance().isFrom_scan(), 
        		CurrentUser.getInstance().isFrom_numpad(), 
        		CurrentUser.getInstance().isFrom_search()
        		);
        receiptPost.setFrom_rch_bill(true);
        
        // The callback reads shop coins from this captured instance, the user that was current
        // when the receipt was built.
        final CurrentUser user = CurrentUser.getInstance();
        // postReceipts answers before it returns, so the till learns whether the receipt was queued
        final boolean[] queued = {false};
        RestClient.getInstance().postReceipts( receiptPost, new GenericCallback<ReceiptResponse>() {

       	 	@Override
            public void success(ReceiptResponse object) {

       	 		Logger.info("Receipt success");
       	 		queued[0] = true;
       	 		
            	LorrerioApplication.getInstance().close(false);
            	LorrerioApplication.getInstance().showReceiptSuccess(receiptPost);
            	
            	// publish the user's updated shop coins via Ably
            	ReceiptResponse rr = new ReceiptResponse(user.getShop_coins(), amount);
            	AblyHandler.getInstance().publish( new Gson().toJson(rr) );
       	 	}

       	 	@Override
            public void failure(Integer error_code) {
       	 		// A failure only logs, leaving queued false so the caller replies processed false.
       	 		Logger.info("Receipt failure");
       	 	}
        });

        
        return queued[0];
    }
}
