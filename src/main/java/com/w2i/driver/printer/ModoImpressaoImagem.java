package com.w2i.driver.printer;

/**
 * Modo do ImprimeBitmap do MP2032.dll
 */
public enum ModoImpressaoImagem {
    Retrato(0);

    /**
     * Código do modo na DLL
     */
    public final int codigo;

    ModoImpressaoImagem(int codigo) {
        this.codigo = codigo;
    }
}
