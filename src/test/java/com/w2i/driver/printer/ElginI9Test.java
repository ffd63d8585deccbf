/*
 * Drives ElginI9 directly, with a temporary file as the port, in the order a caller needs: create
 * the printer, open the port, print, cut, then close and destroy. Each call must return 0, and the
 * file must then hold each command's output in order.
 */
package com.w2i.driver.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ElginI9 usada diretamente, como um chamador a usaria
 */
public class ElginI9Test {

    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();

    @Test
    public void imprimeCadaComandoNaPorta() throws Exception {
        File porta = pasta.newFile();
        // An absolute path, so the output line can be compared against the same string.
        String imagem = new File("src/main/resources/1.bmp").getAbsolutePath();
        ElginI9 i9 = new ElginI9(ImpressaoTest.PASTA_DLLS);
        assertEquals(0, i9.printCreator("i9"));
        assertEquals(0, i9.portOpen(porta.getPath() + ",BAUDRATE_115200"));
        assertEquals(0, i9.initialize());
        assertEquals(0, i9.setFont(1));
        assertEquals(0, i9.printText("Ola\n", 0, 2, 1));
        assertEquals(0, i9.PrintBarCode(73, "123456", 2, 50, 1, 2));
        assertEquals(0, i9.PrintSymbol(204, "dados", 0, 4, 4, 1));
        assertEquals(0, i9.FeedLines(2));
        assertEquals(0, i9.PrintImage(imagem, 3));
        assertEquals(0, i9.cutPaper());
        // Starts at -1, so the check below proves DirectIO wrote 0 bytes read into it.
        int[] lidos = { -1 };
        assertEquals(0, i9.DirectIO("ESC\n".getBytes(), 4, new byte[8], 8, lidos));
        assertEquals(0, lidos[0]);
        assertEquals(0, i9.portClose());
        assertEquals(0, i9.printerDestroy());

        // The QR Code line ends in one "\n", and FeedLines(2) adds two more. The image line
        // records the file's path and its 246 bytes.
        assertEquals("[atributo=2 tamanho=1 fonte=1]Ola\n[codigo de barras 73 123456]\n[qrcode dados]\n\n\n"
                + "[imagem " + imagem + " 246 bytes]\n--- corte ---\nESC\n", ImpressaoTest.le(porta));
    }
}
