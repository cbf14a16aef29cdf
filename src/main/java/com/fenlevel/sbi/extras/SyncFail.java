package com.fenlevel.sbi.extras;

import com.fenlevel.sbi.communication.API;

import retrofit2.Response;

/**
 * Report of an item that the server refused during a sync, posted back to the server.
 */
public class SyncFail {
    public String tipo;
    public int code;
    public String message;
    public Long idUsuario;

    public SyncFail(String tipo, Response<String> response) {
        this.tipo = tipo;
        this.code = response.code();
        this.message = API.parseError(response).message();
        if (Globals.usuario != null)
            this.idUsuario = Globals.usuario.getId();
    }
}
