package com.w2i.driver.printer;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

/**
 * Classe que delega as ações ao ESC_SDK.dll
 */
public final class ElginI9 {

    /**
     * Interface de configuração que ira conter os metódos presentes na DLL
     */
    private IntefaceTesteOpenPort conf;

    private PointerByReference printerReference;

    /**
     * Contrutor que faz a referencia a biblioteca
     */
    public ElginI9() {
        // Both constructors leave pnt null, so printCreator must run before any other method,
        // because every call hands pnt to the DLL.
        printerReference = new PointerByReference();
        pnt = null;
        //Faz a referencia a DLL

        System.out.println("Loading Library...");
        // The bare name is resolved through JNA's library search path. If the DLL cannot be found
        // or loaded, loadLibrary throws UnsatisfiedLinkError and no instance is created.
        conf = Native.loadLibrary("ESC_SDK.dll", IntefaceTesteOpenPort.class);
        System.out.println("Library Loaded");
    }

    public ElginI9(String pathToESC_SDK) {
        String path = Util.PathCombine(pathToESC_SDK, "ESC_SDK.dll");

        printerReference = new PointerByReference();
        pnt = null;
        //Faz a referencia a DLL

        System.out.println("Loading Library...");
        // Loads from the given directory, so "C:\sdk" becomes "C:\sdk\ESC_SDK.dll" on Windows;
        // loading fails the same way if the file is not there.
        conf = Native.loadLibrary(path, IntefaceTesteOpenPort.class);
        System.out.println("Library Loaded");
    }

    private Pointer pnt;

    /**
     * Metódo destinado a criação da estanciação, para a utilzação dos metodos
     *
     * @param model Modelo informado (a instância é sempre criada como "i9")
     *
     * @return Sempre 0
     */
    public int printCreator(String model) {
        // Returns 0 whatever the DLL gives back; only the pointer kept in pnt reaches later calls.
        //Cria o objeto impressora e atribui o ponteiro
        pnt = conf.PrinterCreatorS("i9");

        return 0;
    }

    /**
     * Metódo responsavel a destruição da estanciação
     *
     * @return Sinaliza se houve sucesso na execução do método
     */
    public int printerDestroy() {
        //Destroi a estanciação
        // pnt is not reset here, so call printCreator again before using this object for anything
        // else.
        return conf.PrinterDestroy(pnt);
    }

    /**
     * Metódo para solicitar a abertura da porta informada
     *
     * @param type Nome da porta que sera aberta
     * @return Sinaliza se houve sucesso na execução do método
     */
    public int portOpen(String type) {
        //Abre uma porta
        return conf.PortOpen(pnt, type);
    }

    /**
     * Método responsavel pelo fechamento da porta informada
     *
     * @return Sinaliza se houve sucesso na execução do método
     */
    public int portClose() {
        //Fecha uma porta
        return conf.PortClose(pnt);
    }

    /**
     * Metódo responsavel pela inicialização da comunicação com a impressora
     *
     * @return Sinaliza se houve sucesso na execução do método
     */
    public int initialize() {
        //Realiza a inicialização da impressora
        return conf.PrinterInitialize(pnt);
    }

    /**
     * Metódo destinado a impressão de um texto
     *
     * @param data Texto a ser impresso
     * @param alignment O alinhamento do texto
     * @param atribut Os atributos do texto
     * @param textsize Tamanho da fonte
     * @return Sinaliza se houve sucesso na execução do método
     */
    public int printText(String data, int alignment, int atribut, int textsize) {
        //Imprimi o texto
        return conf.PrintText(pnt, data, alignment, atribut, textsize);
    }

    /**
     * Metódo para cortar o papel
     *
     * @return Sinaliza se houve sucesso na execução do método
     */
    public int cutPaper() {
        //Corta o papel
        return conf.CutPaper(pnt, 1, 500);
    }

    /**
     * Metódo destinado a escrita de dados atraves da DLL
     *
     * @param writeData Dados que serão escritos na porta da impressora
     * @param writeNum Quantidade de bytes que serão enviados
     * @param readData Dados a serem lidos
     * @param readNum Quantidade de bytes a serem lidos
     * @param preadedNum Bytes que foram lidos
     * @return Sinaliza se houve sucesso na execução do método
     */
    public int DirectIO(byte[] writeData, int writeNum, byte[] readData, int readNum, int[] preadedNum) {
        // JNA copies readData and preadedNum back into the Java arrays after the call. readData
        // should hold at least readNum bytes and preadedNum at least one element.
        return conf.DirectIO(pnt, writeData, writeNum, readData, readNum, preadedNum);
    }

    /**
     * Metódo que registra a fonte determinada por parâmetro
     *
     * @param font Fonte que sera utilizada
     * @return Sinaliza se houve sucesso na execução do método
     */
    public int setFont(int font) {
        return conf.SetTextFont(pnt, font);
    }

    /**
     * Metódo destinado a impressão de um código de barra
     *
     * @param bcType Tipo de barcode
     * @param data Código a ser impresso
     * @param width Largura do barcode
     * @param height Altura do barcode
     * @param alignment Alinhamento do barcode
     * @param hriposition Posição das informações
     * @return Sinaliza se houve sucesso na execução do método
     */
    public int PrintBarCode(int bcType, String data, int width, int height, int alignment, int hriposition) {
        return conf.PrintBarCode(pnt, bcType, data, width, height, alignment, hriposition);
    }

    /**
     * Metódo para a impressão de um símbolo (código bidimensional)
     *
     * @param type Tipo
     * @param data Dados
     * @param errLevel Nivel de Erro
     * @param width Largura
     * @param height Altura
     * @param alignment Alinhamento
     * @return Sinaliza se houve sucesso na execução do método
     */
    public int PrintSymbol(int type, String data, int errLevel, int width, int height, int alignment) {
        return conf.PrintSymbol(pnt, type, data, errLevel, width, height, alignment);
    }

    /**
     * Metódo responsável pelo avanço de uma quantidade específica de linhas
     *
     * @param lines Número de linhas a avançar
     * @return Sinaliza se houve sucesso na execução do método
     */
    public int FeedLines(int lines) {
        return conf.FeedLine(pnt, lines);
    }

    /**
     * Metódo para a impressão de uma imagem
     *
     * @param filePath Caminho até a imagem
     * @param scaleMode Modo de escala
     * @return Sinaliza se houve sucesso na execução do método
     */
    public int PrintImage(String filePath, int scaleMode) {
        return conf.PrintImage(pnt, filePath, scaleMode);
    }

}
