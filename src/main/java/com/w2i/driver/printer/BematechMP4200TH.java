package com.w2i.driver.printer;

import com.sun.jna.Library;
import com.sun.jna.Native;

/**
 * Classe que delega as ações ao MP2032.dll (modelo "1", Bematech MP-4200 TH)
 */
public final class BematechMP4200TH {

    /**
     * Métodos do MP2032.dll utilizados; todos devolvem 1 em caso de sucesso
     */
    public interface MP2032 extends Library {
        int IniciaPorta(String porta);

        int FechaPorta();

        int FormataTX(String texto, int tipoLetra, int italico, int sublinhado, int expandido, int enfatizado);

        int AcionaGuilhotina(int modo);

        int ImprimeBitmap(String arquivo, int modo);

        int ImprimeCodigoQRCODE(int nivelCorrecao, int tamanhoModulo, int tipoCodigo, int versao,
                int modoCodificacao, String dados);
    }

    private MP2032 conf;

    /**
     * Carrega o MP2032.dll pelo caminho de bibliotecas do JNA
     */
    public BematechMP4200TH() {
        conf = Native.loadLibrary("MP2032.dll", MP2032.class);
    }

    /**
     * Carrega o MP2032.dll da pasta informada
     */
    public BematechMP4200TH(String pastaMp2032) {
        conf = Native.loadLibrary(Util.PathCombine(pastaMp2032, "MP2032.dll"), MP2032.class);
    }

    public int iniciaPorta(String porta) {
        return conf.IniciaPorta(porta);
    }

    public int fechaPorta() {
        return conf.FechaPorta();
    }

    /**
     * Imprime o texto com a fonte e os atributos informados; pulaLinha termina o texto com "\r\n"
     */
    public int imprimeTextoFormatado(String texto, TipoFonte fonte, boolean italico, boolean sublinhado,
            boolean expandido, boolean negrito, boolean pulaLinha) {
        return conf.FormataTX(pulaLinha ? texto + "\r\n" : texto, fonte.codigo, italico ? 1 : 0,
                sublinhado ? 1 : 0, expandido ? 1 : 0, negrito ? 1 : 0);
    }

    /**
     * Corta o papel: total ou parcial
     */
    public int cortaPapel(boolean total) {
        return conf.AcionaGuilhotina(total ? 1 : 0);
    }

    public int imprimeBitmap(String arquivo, ModoImpressaoImagem modo) {
        return conf.ImprimeBitmap(arquivo, modo.codigo);
    }

    /**
     * Imprime um QR Code com os dados informados
     */
    public int imprimeQRCode(String dados) {
        return conf.ImprimeCodigoQRCODE(1, 4, 0, 0, 1, dados);
    }
}
