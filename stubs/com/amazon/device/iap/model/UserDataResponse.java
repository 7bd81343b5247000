// Stand-in for the Amazon Appstore SDK's UserDataResponse (com.amazon.device.iap.model).
package com.amazon.device.iap.model;

public final class UserDataResponse {
    /**
     * Only SUCCESSFUL; the SDK also has FAILED and NOT_SUPPORTED.
     */
    public enum RequestStatus {
        SUCCESSFUL
    }

    private final RequestStatus requestStatus;
    private final UserData userData;

    public UserDataResponse(RequestStatus requestStatus, UserData userData) {
        this.requestStatus = requestStatus;
        this.userData = userData;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public UserData getUserData() {
        return userData;
    }
}
