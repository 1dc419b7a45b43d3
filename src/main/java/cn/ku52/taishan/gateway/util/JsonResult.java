/*
 * Response body holder whose code starts as "SUCCESS" until set otherwise; message and data start
 * null, and data has a getter but no setter.
 */
package cn.ku52.taishan.gateway.util;

public class JsonResult<T> {
    private String code = "SUCCESS";
    private String message;
    private T data;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }
}
