/*
 * Runs one step of a command chain: a subclass fills params in execute and may start a request,
 * whose response goes to onResult before the chain moves on. run resets pending, calls execute,
 * and advances the chain itself only when no request was started. When a request was started,
 * ApiRequestTask advances the chain after the response arrives. A step that sends a single request
 * therefore advances its chain once either way.
 */
package org.zalnevex.taxi.driver.commands;

import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.net.ApiClient;
import org.zalnevex.taxi.driver.network.ParallelTask;

public abstract class ApiStep {
    protected CommandChain chain;
    protected boolean pending;
    protected org.json.simple.JSONObject params;

    public ApiStep(CommandChain chain) {
        this.pending = false;
        this.params = new org.json.simple.JSONObject();
        this.chain = chain;
    }

    /**
     * Fill params here and optionally call one request method; returning without one lets run
     * finish the step at once.
     */
    protected abstract void execute();

    protected void onResult(ApiClient.ApiResponse resp) { /* Do nothing */ }

    public void run() {
        pending = false;
        execute();
        if (!pending) {
            chain.finish();
        }
    }

    protected void request(String method) {
        sendRequest("driverApi/" + method, true, 0);
    }

    protected void request(String method, boolean useRetries) {
        sendRequest("driverApi/" + method, useRetries, 0);
    }

    protected void requestFromServer(String url, int serverIndex) {
        sendRequest(url, true, serverIndex);
    }

    /**
     * Setting pending tells run not to finish the chain itself, because the task's onPostExecute
     * will.
     */
    protected void sendRequest(String url, boolean useRetries, int serverIndex) {
        pending = true;
        new ApiRequestTask(url, useRetries, serverIndex).startTask();
    }

    /**
     * The error code is left on the chain for its later steps, which read errorCode, when no auth
     * token is held.
     */
    protected boolean checkAuthorized() {
        if (CustomApplication.instance.taxMeter.authToken == null) {
            chain.errorCode = ":AuthorizationExpected";
            return false;
        }
        return true;
    }

    protected class ApiRequestTask extends ParallelTask<Void, Void, ApiClient.ApiResponse> {
        protected String path;
        protected boolean useRetries;
        protected int serverIndex;

        public ApiRequestTask(String path, boolean useRetries, int serverIndex) {
            this.path = path;
            this.useRetries = useRetries;
            this.serverIndex = serverIndex;
        }

        @Override
        protected ApiClient.ApiResponse doInBackground(Void... params) {
            return ApiClient.sendRequest(path, ApiStep.this.params, useRetries, serverIndex);
        }

        @Override
        protected void onPostExecute(ApiClient.ApiResponse result) {
            // The response's error overwrites whatever code the chain held, so overrides of
            // onResult test errorCode == null before treating the call as successful.
            chain.errorCode = result.getError();
            chain.errorText = result.getAdditional();
            ApiStep.this.onResult(result);
            chain.finish();
        }
    }
}
