/*
 * Prints boarding tickets through Impressao, with a temporary file as the port, and reads back
 * what the driver wrote there. It checks the text, the QR Code and the cut for models 1 and 3, the
 * exception for an unknown model, and the ECF variant that prints nothing. It also checks how a
 * custom template picks the regulator section over the default section.
 */
package com.w2i.driver.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Bilhete de embarque pela Impressao, com os stand-ins das DLLs
 */
public class BilheteEmbarqueTest {

    /**
     * The value is formatted with the default locale, as the code does, so the assertions hold in
     * any locale.
     */
    static final String VALOR = new DecimalFormat("#,###.00").format(99.9);
    /**
     * The QR Code data expected for the arguments used by both helpers below.
     */
    static final String QRCODE = "CC|T1|1|10|O1|D1|L1|20/12/2026 08:30|BP1|BE1|" + VALOR;

    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();

    private static Impressao impressao(String pastaRecibo) {
        Impressao imp = ImpressaoTest.impressao(pastaRecibo);
        // Regulator 1 selects the EMBARQUE_1 section where one exists.
        imp.NomeEmpresa = "Viacao Teste";
        imp.orgaoRegulador = 1;
        return imp;
    }

    private static boolean bilhete(Impressao imp) throws Exception {
        return imp.PrintBilheteEmbarque("CC", "T1", "1", "10", "O1", "SAO PAULO", "D1", "SANTOS", "L1", "SP-SANTOS",
                "Maria Silva", "123.456.789-00", ImpressaoTest.data(1980, 5, 20, 0, 0), "",
                ImpressaoTest.data(2026, 12, 20, 8, 30), "BP1", "BE1", 99.9, "80", 0, "CONV");
    }

    private static Retorno_BE_ECF bilheteECF(Impressao imp, int reimpressao) throws Exception {
        return imp.PrintBilheteEmbarqueECF("CC", "T1", "1", "10", "O1", "SAO PAULO", "D1", "SANTOS", "L1", "SP-SANTOS",
                "Maria Silva", "123.456.789-00", ImpressaoTest.data(1980, 5, 20, 0, 0), "",
                ImpressaoTest.data(2026, 12, 20, 8, 30), "BP1", "BE1", 99.9, "80", reimpressao, "CONV");
    }

    @Test
    public void imprimeOBilheteNosModelos1E3() throws Exception {
        // Each case pairs a port suffix with the cut marker that the model writes right after the
        // QR Code line.
        for (String[] caso : new String[][] { { ";1", "--- corte total ---" }, { ";3", "--- corte ---" } }) {
            File porta = pasta.newFile();
            Impressao imp = impressao("recibo");
            // The file path stands in as the port name, followed by ";" and the model.
            imp.porta = porta.getPath() + caso[0];
            assertTrue(bilhete(imp));
            String impresso = ImpressaoTest.le(porta);
            for (String esperado : new String[] { "Viacao Teste  Empresa 10", "Origem: O1 SAO PAULO",
                    "Destino: D1 SANTOS", "Linha: L1 SP-SANTOS", "Passageiro: Maria Silva  CPF: 123.456.789-00",
                    "Viagem: 20/12/2026 08:30", "passagem: BP1", "embarque: BE1",
                    "Tarifa: CONV  Valor: R$ " + VALOR, "[qrcode " + QRCODE + "]\n" + caso[1] + "\n" }) {
                assertTrue(esperado + " em " + impresso, impresso.contains(esperado));
            }
        }

        File porta = pasta.newFile();
        // The file is deleted first, so its absence afterwards shows the port was never opened for
        // model 9.
        porta.delete();
        Impressao imp = impressao("recibo");
        imp.porta = porta.getPath() + ";9";
        try {
            bilhete(imp);
            throw new AssertionError("modelo 9 aceito");
        } catch (Exception e) {
            assertFalse(porta.exists());
        }
    }

    @Test
    public void bilheteECFDevolveLinhasSemOQRCodeESemImprimir() throws Exception {
        Impressao imp = impressao("recibo");
        Retorno_BE_ECF ret = bilheteECF(imp, 0);
        List<String> linhas = Arrays.asList(ret.LinhasImpressao);
        // The template's first line comes back unchanged, and the cut tag stays as the last line.
        assertEquals("BILHETE DE EMBARQUE", linhas.get(0));
        assertTrue(linhas.toString(), linhas.contains("Tarifa: CONV  Valor: R$ " + VALOR));
        assertFalse(linhas.contains(Util.tagQRCodeBilheteEmbarque));
        assertEquals(Util.tagCorteTotal, linhas.get(linhas.size() - 1));
        assertEquals(QRCODE, ret.QRCodeImpressao);
        // No port was set, yet the model reads "1" after the ECF call.
        assertEquals("1", imp.ModeloImpressora);
    }

    @Test
    public void secaoDoOrgaoReguladorReimpressaoESemQRCode() throws Exception {
        File dir = pasta.newFolder();
        // A template with a default section that has a QR tag, and a regulator 1 section without
        // one.
        Files.write(new File(dir, "ReciboParam.info").toPath(), Util.encode("LOGO=0\r\nVERSAO=1\r\n"
                + "[EMBARQUE_*]\r\nPadrao\r\n<@QRCodeBilheteEmbarque>\r\n[/EMBARQUE_*]\r\n"
                + "[EMBARQUE_1]\r\nANTT [@NumeroBilheteEmbarque]\r\n[@IndicativoReimpressao]\r\n[/EMBARQUE_1]\r\n")
                .getBytes());
        Impressao imp = impressao(dir.getPath());
        Retorno_BE_ECF ret = bilheteECF(imp, 1);
        assertEquals("ANTT BE1", ret.LinhasImpressao[0]);
        // Reprint flag 1 fills [@IndicativoReimpressao] with a reprint notice.
        assertTrue(ret.LinhasImpressao[1], ret.LinhasImpressao[1].startsWith("** Reimpress"));
        assertNull(ret.QRCodeImpressao);

        imp.orgaoRegulador = 2;
        ret = bilheteECF(imp, 0);
        // Regulator 2 has no section of its own, so the default section is used, along with its QR
        // Code.
        assertEquals(Arrays.asList("Padrao"), Arrays.asList(ret.LinhasImpressao));
        assertEquals(QRCODE, ret.QRCodeImpressao);
    }
}
