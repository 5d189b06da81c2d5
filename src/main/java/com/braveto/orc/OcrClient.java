/*
 * Sends an image file, along with fixed text form fields, as a multipart POST to a given URL,
 * reads the response body as a string and reports it through one shared callback. getInstance
 * lazily creates the single shared client, and setCallback must be called before recognize or
 * results are dropped. recognize blocks the calling thread and invokes the callback from its
 * finally block, so it reports exactly once per call, even when the request throws.
 */
package com.braveto.orc;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

/**
 * 文字识别客户端
 */
public class OcrClient {

    public static long bufferSize = 256;
    public static String charsetName = "HTTP.UTF_8";

    private static OcrClient instance;

    /**
     * Shared by every user of the singleton: a later setCallback replaces the earlier one, and
     * null silently discards results.
     */
    private OcrCallback callback;

    /**
     * Creation is guarded by the class lock, so concurrent first calls still produce only one
     * instance.
     */
    public static OcrClient getInstance() {
        synchronized (OcrClient.class) {
            if (instance == null) {
                instance = new OcrClient();
            }
        }
        return instance;
    }

    public void setCallback(OcrCallback callback) {
        this.callback = callback;
    }

    public void recognize(String url, File image) {
        // Stays -1 when an exception occurs before a response arrives, which routes the finally
        // block to onFailure.
        int statusCode = -1;
        // Remains null if there is no entity or reading it fails.
        String result = null;
        HttpClient httpClient = null;
        try {
            StringBody fromDevice = new StringBody("android");// 设备平台
            StringBody clientIp = new StringBody("10.10.10.0");// 请求终端客户端ip
            StringBody detectType = new StringBody("LocateRecognize");
            StringBody languageType = new StringBody("CHN_ENG");// 语言类型 定值：CHN_ENG
            StringBody imageType = new StringBody("2");

            // A new client is built for each call and shut down in finally, so connections are
            // never reused between requests.
            httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(url);

            // 设置url，路径，httppost请求参数复杂，使用MultipartEntity类发送
            MultipartEntity reqEntity = new MultipartEntity();
            // 添加图片
            reqEntity.addPart("image", new FileBody(image));
            reqEntity.addPart("fromdevice", fromDevice);
            reqEntity.addPart("clientip", clientIp);
            reqEntity.addPart("detecttype", detectType);
            reqEntity.addPart("languagetype", languageType);
            reqEntity.addPart("imagetype", imageType);

            // 请求实体添加参数
            httpPost.setEntity(reqEntity);
            // 设置apikey
            httpPost.addHeader("apikey", "YOUR_API_KEY");

            //增加参数，设置连接超时，接收超时
            httpClient.getParams().setParameter(
                    CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
            // The connect timeout is 5000 ms and the read timeout is 50000 ms; exceeding either
            // throws an IOException, which is caught below.
            httpClient.getParams().setParameter(
                    CoreConnectionPNames.SO_TIMEOUT, 50000);

            // 发送请求，接收服务器回应--response
            HttpResponse response = httpClient.execute(httpPost);
            // 得到response的状态码
            statusCode = response.getStatusLine().getStatusCode();
            // 得到服务器返回的实体结果
            HttpEntity resEntity = response.getEntity();
            // 读取返回的消息实体内容
            if (resEntity != null) {
                // A read failure is swallowed and result stays null, but the status code still
                // decides the callback, so a 200 with an unreadable body gives onSuccess(null).
                try {
                    // 消息实体转换为字符串
                    result = EntityUtils.toString(resEntity);
                    Log.e("dsd", result);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // 释放实体内容
            if (resEntity != null) {
                try {
                    // Releases the entity's stream, and runs even if the read above failed.
                    resEntity.consumeContent();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (UnsupportedEncodingException ex) {
            // Exceptions are only printed and not rethrown; the caller learns of them only through
            // onFailure.
            ex.printStackTrace();
        } catch (ClientProtocolException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (httpClient != null) {
                // Shutdown happens before the callback, so connections are released before caller
                // code runs.
                httpClient.getConnectionManager().shutdown();
            }
            // For example, a 404 with body "x" calls onFailure("x"), and an IOException leaves -1,
            // calling onFailure(null).
            switch (statusCode) {
                case HttpStatus.SC_OK:
                    if (callback != null) {
                        callback.onSuccess(result);
                    }
                    break;
                default:
                    if (callback != null) {
                        callback.onFailure(result);
                    }
                    break;
            }
        }
    }
}
