/*
 * Envelope that Gson fills from each API reply. Callers convert result into model types, and
 * HeaderCode and HeaderMessage are set only by Gson, never by the constructors.
 */
package jp.co.draratro.ts.lspxsdk.web;

import com.google.gson.JsonElement;

public class RowAPIResponse {
    public String status;
    public String message;
    public int HeaderCode;
    public String HeaderMessage;
    public JsonElement result;

    public RowAPIResponse(JsonElement result, String status, String message){
        this.status = status;
        this.message  = message;
        this.result = result;
    }

    public RowAPIResponse(){

    }
}
