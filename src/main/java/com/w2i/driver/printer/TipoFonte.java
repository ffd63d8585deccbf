package com.w2i.driver.printer;

/**
 * Tipo de letra do FormataTX do MP2032.dll
 */
public enum TipoFonte {
    Comprimido(1);

    /**
     * Código do tipo de letra na DLL
     */
    public final int codigo;

    TipoFonte(int codigo) {
        this.codigo = codigo;
    }
}
