/*
 * Holds the resource, optional body and listener for one Web API call. createGet stores a null
 * body, while createPost and the constructor keep whatever body is passed.
 */
package jp.co.draratro.ts.lspxsdk.ble.controller;

/**
 * Call時に必要なパラメータを格納するクラス
 */
public class BleWebApiParam {
    public String resource;
    public String body;
    public BleWebApiEventListener listener;

    public BleWebApiParam(String resource, String body, BleWebApiEventListener listener){
        this.resource = resource;
        this.body = body;
        this.listener = listener;
    }

    public static BleWebApiParam createGet(String resource, BleWebApiEventListener listener){
        return new BleWebApiParam(resource, null, listener);
    }

    public static BleWebApiParam createPost(String resource, String body, BleWebApiEventListener listener){
        return new BleWebApiParam(resource, body, listener);
    }
}
