package dorlaren.android.dlog.backend.model;

/**
 * A portal answer: its status, its message and its "data", a JSONObject or a JSONArray.
 */
public class GWTServerResponse {
    private int status;
    private String message;
    private Object responseObject;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getResponseObject() {
        return responseObject;
    }

    public void setResponseObject(Object responseObject) {
        this.responseObject = responseObject;
    }
}
