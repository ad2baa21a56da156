/*
 * Request body for checking a captcha. Callers set captcha and phone, while platform, application
 * and version start out preset.
 */
package com.dormenix.operator.api.bean;

public class CaptchaRequest {
    public String captcha;
    public String phone;

    public String platform = "android";
    public String application = "worker-trace";
    public String version = "2.0.11";
}
