package com.w2i.driver.printer;

/**
 * Retorno dos métodos ECF: as linhas a imprimir na impressora fiscal e os dados do QR Code
 */
public class Retorno_BE_ECF {
    public String[] LinhasImpressao;
    public String QRCodeImpressao;
}
