package com.fenlevel.sbi.extras;

import com.fenlevel.sbi.models.Piso;
import com.fenlevel.sbi.models.Setor;
import com.fenlevel.sbi.models.ShoppingRonda;
import com.fenlevel.sbi.models.Usuario;
import com.fenlevel.sbi.models.Vistoria;

import java.text.SimpleDateFormat;

/**
 * Process-wide state shared by the screens. BASE_URL and PHOTO_URL are filled from the settings
 * when the application starts (see SbiApplication).
 */
public class Globals {

    public static String BASE_URL;

    /**
     * Where SyncService downloads the photos that are missing on disk; the photo path is appended.
     */
    public static String PHOTO_URL;

    public static Usuario usuario;

    public static Vistoria vistoria;

    /**
     * Keeps the survey of LojaAbasActivity when Globals.vistoria is cleared meanwhile.
     */
    public static Vistoria auxiliar;

    public static ShoppingRonda shoppingRonda;

    public static Piso currentPiso;

    public static Setor currentSetor;

    public static boolean rondaQRCode = false;

    public static final SimpleDateFormat dateTimeFormater = new SimpleDateFormat("dd/MM/yyyy HH:mm");

    public static final SimpleDateFormat dateOnlyFormater = new SimpleDateFormat("dd/MM/yyyy");
}
