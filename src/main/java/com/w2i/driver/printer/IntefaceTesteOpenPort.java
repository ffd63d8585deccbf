package com.w2i.driver.printer;

import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

/**
 * Interface que ira conter os metodos que se estanciaram de acordo com a biblioteca ESC_SDK.dll
 */
public interface IntefaceTesteOpenPort extends Library {

    /**
     * Método que cria a instancia da impressora de acordo com o parametro
     *
     * @param printer Reference a impressora
     * @param model Nome do dispositivo
     * @return Sinaliza se houve sucesso na execução do método
     */
    int PrinterCreator(PointerByReference printer, String model);

    /**
     * Método que cria a instancia da impressora de acordo com o parametro
     *
     * @param model Nome do dispositivo
     * @return Ponteiro para a instancia da impressora criada
     */
    Pointer PrinterCreatorS(String model);

    /**
     * Método que faz a destruição da instancia da impressora
     *
     * @param printer Reference a impressora
     * @return Sinaliza se houve sucesso na execução do método
     */
    int PrinterDestroy(Pointer printer);

    /**
     * Método que faz solicitação para a abertura da porta passada por parâmetros
     *
     * @param printer Reference a impressora
     * @param type Descrição da porta
     * @return Sinaliza se houve sucesso na execução do método
     */
    int PortOpen(Pointer printer, String type);

    /**
     * Método para fechamento da porta solicitada
     *
     * @param printer Reference a impressora
     * @return Sinaliza se houve sucesso na execução do método
     */
    int PortClose(Pointer printer);

    /**
     * Método que faz a inicialização da impressora passada por parametro
     *
     * @param printer Reference a impressora
     * @return Sinaliza se houve sucesso na execução do método
     */
    int PrinterInitialize(Pointer printer);

    /**
     * Método responsável pela impressão do texto
     *
     * @param printer Reference a impressora
     * @param data Texto a ser impresso
     * @param alignment Alinhamento do texto na página
     * @param attribute Atributos do texto
     * @param textSize Tamanho da fonte
     * @return Sinaliza se houve sucesso na execução do método
     */
    int PrintText(Pointer printer, String data, int alignment, int attribute, int textSize);

    /**
     * Método responsável pela impressão do texto
     *
     * @param printer Reference a impressora
     * @param data Texto a ser impresso
     * @return Sinaliza se houve sucesso na execução do método
     */
    int PrintTextS(Pointer printer, String data);

    /**
     * Método para realizar o corte do papel da impressora
     *
     * @param printer Reference a impressora
     * @param mode Modo do corte
     * @param feed Avanço de papel
     * @return Sinaliza se houve sucesso na execução do método
     */
    int CutPaper(Pointer printer, int mode, int feed);

    /**
     * Método para definir a fonte
     *
     * @param printer Reference a impressora
     * @param font Fonte
     * @return Sinaliza se houve sucesso na execução do método
     */
    int SetTextFont(Pointer printer, int font);

    /**
     * Metódo responsável pela escrita de dados ao dispositivo instanciado
     * através do ESC_SDK.dll
     *
     * @param printer Reference a impressora
     * @param WriteData Dados a serem escritos
     * @param WriteNum Quantidade de bytes que serão enviados
     * @param ReadData Dados a serem lidos
     * @param ReadNum Quantidade de bytes a serem lidos
     * @param preadedNum Bytes que foram lidos
     * @return Sinaliza se houve sucesso na execução do método
     */
    int DirectIO(Pointer printer, byte[] WriteData, int WriteNum,
            byte[] ReadData, int ReadNum, int[] preadedNum);

    /**
     * Metodo para imprimir um código de barra
     *
     * @param printer Reference a impressora
     * @param barcodeType Tipo de barcode
     * @param data Código a ser impresso
     * @param width Largura do barcode
     * @param height Altura do barcode
     * @param alignment Alinhamento do barcode
     * @param hriPosition Posição das informações
     * @return Sinaliza se houve sucesso na execução do método
     */
    int PrintBarCode(Pointer printer, int barcodeType, String data, int width, int height, int alignment, int hriPosition);

    /**
     * Metódo destinado a impressão de um símbolo (código bidimensional)
     *
     * @param printer Reference a impressora
     * @param type Tipo
     * @param data String de dados
     * @param errorLevel Nivel de Erro
     * @param width Largura
     * @param height Altura
     * @param alignment Alinhamento
     * @return Sinaliza se houve sucesso na execução do método
     */
    int PrintSymbol(Pointer printer, int type, String data, int errorLevel, int width, int height, int alignment);

    /**
     * Metodo para o avanço de uma quantidade específica de linhas
     *
     * @param printer Reference a impressora
     * @param lines Número de linhas a avançar
     * @return Sinaliza se houve sucesso na execução do método
     */
    int FeedLine(Pointer printer, int lines);

    /**
     * Metódo de configuração da impressora
     *
     * @param impressora Nome da impressora
     * @param dispositivo Nome do dispositivo
     * @return Sinaliza se houve sucesso na execução do método
     */
    int ConfiguraImpressora(String impressora, String dispositivo);

    /**
     * Metódo destinado a impressão de um texto no recibo
     *
     * @param texto Texto a ser impresso
     * @param alignment Alinhamento do texto
     * @param atributos Atributos do texto
     * @param printSize Tamanho da fonte
     * @return Sinaliza se houve sucesso na execução do método
     */
    int ImprimeTexto(String texto, int alignment, int atributos, int printSize);

    /**
     * Método de criação do QrCode
     *
     * @param data Dados a serem evidenciados no QrCode
     * @param modelo Modelo
     * @param errorLevel Nivel do erro
     * @param size O tamanho passado por parâmetro
     * @return Sinaliza se houve sucesso na execução do método
     */
    int QRCode(String data, int modelo, int errorLevel, int size);

    /**
     * Metódo para cortar o papel
     *
     * @param type O tipo do formato do corte realizado
     * @return Sinaliza se houve sucesso na execução do método
     */
    int Corte(int type);

    /**
     * Método para geração de etiqueta do código Code128
     *
     * @param numeroBilhete Número do bilhete ao qual irá ser solicitado o
     * código de barra
     * @param type Tipo
     * @param hriPosition Posição das informações
     * @param x Parâmetro x
     * @param y Parâmetro y
     * @return Sinaliza se houve sucesso na execução do método
     */
    int Code128(String numeroBilhete, int type, int hriPosition, int x, int y);

    /**
     * Método para avançar a posição do papel
     *
     * @param lines Número de linhas que o folha irá percorrer na impressão
     * @return Sinaliza se houve sucesso na execução do método
     */
    int AvancaPapel(int lines);

    /**
     * Metódo para a impressão de uma imagem usando o ESC_SDK
     *
     * @param printer Reference a impressora
     * @param filePath Caminho até a imagem
     * @param scaleMode Modo de escala
     * @return Sinaliza se houve sucesso na execução do método
     */
    int PrintImage(Pointer printer, String filePath, int scaleMode);
}
