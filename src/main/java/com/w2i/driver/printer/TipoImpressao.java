package com.w2i.driver.printer;

/**
 * Tipo de impressão de cada parte de uma linha do recibo
 */
public enum TipoImpressao {
    Normal, Titulo, Negrito, Italico
}
