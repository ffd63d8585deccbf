/*
 * Prints vouchers and cancellations through Impressao, with temporary files as ports, and checks
 * the ECF variants that only return lines. It checks how sections are chosen by group, company and
 * regulator. It also checks where the logo is written when the classes load from a folder with a
 * space in its path or from a jar. Its static helpers are also used by BilheteEmbarqueTest.
 */
package com.w2i.driver.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Voucher e cancelamento pela Impressao, com os stand-ins das DLLs e o modelo distribuído
 */
public class ImpressaoTest {

    /**
     * The absolute folder from which every test's Impressao loads the DLLs.
     */
    static final String PASTA_DLLS = new File("stubs/build").getAbsolutePath();
    static final String VALOR = new DecimalFormat("#,###.00").format(12.5);

    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();

    /**
     * The month is given from 1, and Calendar counts from 0: data(2026, 12, 20, 8, 30) sets month
     * 11. Seconds and milliseconds keep the current time's values.
     */
    static Calendar data(int ano, int mes, int dia, int hora, int minuto) {
        Calendar c = Calendar.getInstance();
        c.set(ano, mes - 1, dia, hora, minuto);
        return c;
    }

    /**
     * Group 2 and company 10 match the [GRUPO=2][EMPRESA=10] section in the section-choice test.
     */
    static Impressao impressao(String pastaRecibo) {
        Impressao imp = new Impressao(PASTA_DLLS, pastaRecibo);
        imp.codigoEmpresa = "10";
        imp.codigoEmpresaGrupo = "2";
        return imp;
    }

    static String le(File porta) throws Exception {
        return new String(Files.readAllBytes(porta.toPath()));
    }

    private boolean voucher(Impressao imp) throws Exception {
        return imp.printApp5Voucher("Maria Silva", "123.456.789-00", data(1980, 5, 20, 0, 0), "", "F", "11 5555-0000",
                data(2026, 12, 20, 8, 30), "000123", 12.5, data(2026, 12, 20, 8, 0), data(2026, 12, 21, 8, 0),
                "Estipulante SA", "12.345.678/0001-90", "Rua A, 1", "CERT-9", "B", "SAO PAULO - SANTOS", "SEG-7", 0, "4321");
    }

    private String[] voucherECF(Impressao imp) {
        return imp.printApp5VoucherECF("Maria Silva", "123.456.789-00", data(1980, 5, 20, 0, 0), "", "F", "11 5555-0000",
                data(2026, 12, 20, 8, 30), "000123", 12.5, data(2026, 12, 20, 8, 0), data(2026, 12, 21, 8, 0),
                "Estipulante SA", "12.345.678/0001-90", "Rua A, 1", "CERT-9", "B", "SAO PAULO - SANTOS", "SEG-7", 0, "4321");
    }

    /**
     * Writes the given text as ReciboParam.info in a new temporary folder and returns that folder
     * for Impressao.
     */
    private File modelo(String texto) throws Exception {
        File dir = pasta.newFolder();
        Files.write(new File(dir, "ReciboParam.info").toPath(), Util.encode(texto).getBytes());
        return dir;
    }

    @Test
    public void voucherImprimeNosModelos1E3() throws Exception {
        String[][] casos = { { ";1", "[expandido][negrito]SEGURO DE VIAGEM", "[negrito]R$ " + VALOR, "--- corte total ---" },
                { "", "[expandido][negrito]SEGURO DE VIAGEM", "[negrito]R$ " + VALOR, "--- corte total ---" },
                { ";3", "[atributo=2 tamanho=16]SEGURO DE VIAGEM", "[atributo=2 tamanho=0]R$ " + VALOR, "--- corte ---" } };
        for (String[] caso : casos) {
            File porta = pasta.newFile();
            Impressao imp = impressao("recibo");
            imp.porta = porta.getPath() + caso[0];
            assertTrue(voucher(imp));
            String impresso = le(porta);
            // The logo image must be the first thing written to the port.
            assertTrue(impresso, impresso.matches("(?s)\\[imagem .*1\\.bmp 246 bytes\\]\n.*"));
            for (String esperado : new String[] { caso[1], "Passageiro: Maria Silva", "CPF: 123.456.789-00",
                    "Nascimento: 20/05/1980", "Viagem: 20/12/2026 08:30", caso[2] }) {
                assertTrue(esperado + " em " + impresso, impresso.contains(esperado));
            }
            assertTrue(impresso, impresso.endsWith(caso[3] + "\n"));
        }
    }

    @Test
    public void voucherECFDevolveAsLinhasEOLogoSemImprimir() throws Exception {
        File porta = pasta.newFile();
        // The port is deleted so the last assertion can show the ECF calls never opened it, even
        // with model 3.
        porta.delete();
        Impressao imp = impressao("recibo");
        imp.porta = porta.getPath() + ";3";
        String[] linhas = voucherECF(imp);
        // The ECF lines keep the template's format markers instead of turning them into printer
        // attributes.
        assertEquals("<iT>SEGURO DE VIAGEM<fT>", linhas[0]);
        assertTrue(Arrays.asList(linhas).contains("Valor do seguro: <iN>R$ " + VALOR + "<fN>"));
        String logo = linhas[linhas.length - 1];
        assertTrue(logo, logo.startsWith("LOGO=") && logo.endsWith("1.bmp"));
        // The LOGO line points to a 1.bmp file that must exist on disk.
        assertTrue(new File(logo.substring("LOGO=".length())).isFile());

        Retorno_BE_ECF ret = imp.printApp5VoucherECF_v2("Maria Silva", "123.456.789-00", data(1980, 5, 20, 0, 0), "", "F",
                "11 5555-0000", data(2026, 12, 20, 8, 30), "000123", 12.5, data(2026, 12, 20, 8, 0),
                data(2026, 12, 21, 8, 0), "Estipulante SA", "12.345.678/0001-90", "Rua A, 1", "CERT-9", "B",
                "SAO PAULO - SANTOS", "SEG-7", 0, "4321");
        assertArrayEquals(linhas, ret.LinhasImpressao);
        assertNull(ret.QRCodeImpressao);
        assertFalse(porta.exists());
    }

    @Test
    public void voucherECFGravaOLogoComEspacoNoCaminhoOuRodandoDeUmJar() throws Exception {
        // The space in the folder name checks that the logo path is not left URL-encoded.
        File raiz = pasta.newFolder("com espaco", "classes");
        String logo = voucherECFCarregadoDe(raiz.toURI().toURL(), new File("target/classes").toURI().toURL());
        // Classes loaded from a folder are expected to get 1.bmp written beside them, in the first
        // folder on the class path.
        assertEquals("LOGO=" + new File(raiz, "1.bmp").getPath(), logo);
        assertEquals(246, new File(raiz, "1.bmp").length());

        File jar = pasta.newFile("driver.jar");
        Path classes = Paths.get("target/classes");
        try (JarOutputStream saida = new JarOutputStream(new FileOutputStream(jar));
                Stream<Path> arquivos = Files.walk(classes)) {
            for (Path arquivo : (Iterable<Path>) arquivos.filter(Files::isRegularFile)::iterator) {
                saida.putNextEntry(new JarEntry(classes.relativize(arquivo).toString().replace('\\', '/')));
                Files.copy(arquivo, saida);
            }
        }
        // The temp folder is redirected so a logo written from a jar lands inside this test's
        // folder. It is restored in finally, even on failure.
        String tmpdir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", pasta.getRoot().getPath());
        try {
            logo = voucherECFCarregadoDe(jar.toURI().toURL());
        } finally {
            System.setProperty("java.io.tmpdir", tmpdir);
        }
        assertEquals("LOGO=" + new File(pasta.getRoot(), "1.bmp").getPath(), logo);
        assertEquals(246, new File(pasta.getRoot(), "1.bmp").length());
    }

    /** Última linha do voucher ECF, com a Impressao carregada só das urls dadas e do JNA */
    private String voucherECFCarregadoDe(URL... urls) throws Exception {
        // JNA's location is appended, because the loader below has no parent to find it.
        URL[] todas = Arrays.copyOf(urls, urls.length + 1);
        todas[urls.length] = com.sun.jna.Native.class.getProtectionDomain().getCodeSource().getLocation();
        // A null parent makes Impressao and its resources come only from these URLs, not from the
        // test's own class path.
        try (URLClassLoader loader = new URLClassLoader(todas, null)) {
            Class<?> classe = loader.loadClass(Impressao.class.getName());
            Object imp = classe.getConstructor(String.class, String.class).newInstance(PASTA_DLLS, "recibo");
            // Reflection is needed because the class from this loader is a different type from the
            // Impressao the test compiled against.
            Method ecf = Arrays.stream(classe.getMethods()).filter(m -> m.getName().equals("printApp5VoucherECF"))
                    .findFirst().get();
            String[] linhas = (String[]) ecf.invoke(imp, "Maria Silva", "123.456.789-00", data(1980, 5, 20, 0, 0), "",
                    "F", "11 5555-0000", data(2026, 12, 20, 8, 30), "000123", 12.5, data(2026, 12, 20, 8, 0),
                    data(2026, 12, 21, 8, 0), "Estipulante SA", "12.345.678/0001-90", "Rua A, 1", "CERT-9", "B",
                    "SAO PAULO - SANTOS", "SEG-7", 0, "4321");
            return linhas.length == 0 ? "" : linhas[linhas.length - 1];
        }
    }

    @Test
    public void cancelamentoImprimeASecaoPreenchida() throws Exception {
        File porta = pasta.newFile();
        Impressao imp = impressao("recibo");
        // A port with no model suffix.
        imp.porta = porta.getPath();
        assertTrue(imp.printReciboCancelamento("SEG-7", "Maria Silva", "", data(1980, 5, 20, 0, 0), "12.345.678-9",
                data(2026, 12, 20, 8, 30), "000123", 12.5, "Estipulante SA", "12.345.678/0001-90", "CERT-9", "B",
                "SAO PAULO - SANTOS", "4321"));
        String impresso = le(porta);
        for (String esperado : new String[] { "[expandido][negrito]CANCELAMENTO DE SEGURO",
                "Passageiro: Maria Silva  RG: 12.345.678-9", "Viagem: 20/12/2026 08:30",
                "[negrito]R$ " + VALOR, "--- corte parcial ---" }) {
            assertTrue(esperado + " em " + impresso, impresso.contains(esperado));
        }
    }

    @Test
    public void cancelamentoECFDevolveAsLinhasPreenchidas() throws Exception {
        Impressao imp = impressao("recibo");
        String[] linhas = imp.printReciboCancelamentoECF("SEG-7", "Maria Silva", "", data(1980, 5, 20, 0, 0),
                "12.345.678-9", data(2026, 12, 20, 8, 30), "000123", 12.5, "Estipulante SA", "12.345.678/0001-90",
                "CERT-9", "B", "SAO PAULO - SANTOS", "4321");
        // Line indexes follow the distributed cancellation template; the partial cut tag is its
        // last line.
        assertEquals("Passageiro: Maria Silva  RG: 12.345.678-9", linhas[1]);
        assertEquals("Valor cancelado: <iN>R$ " + VALOR + "<fN>", linhas[6]);
        assertEquals(Util.tagCorteParcial, linhas[linhas.length - 1]);

        Retorno_BE_ECF ret = imp.printReciboCancelamentoECF_v2("SEG-7", "Maria Silva", "", data(1980, 5, 20, 0, 0),
                "12.345.678-9", data(2026, 12, 20, 8, 30), "000123", 12.5, "Estipulante SA", "12.345.678/0001-90",
                "CERT-9", "B", "SAO PAULO - SANTOS", "4321");
        assertArrayEquals(linhas, ret.LinhasImpressao);
    }

    @Test
    public void secoesDeGrupoEmpresaEOrgaoReguladorEscolhidasSobreOPadrao() throws Exception {
        // A top-level default section and a regulator 3 section. A group 2, company 10 section
        // holds its own default section and version 7.
        File dir = modelo("LOGO=0\r\nVERSAO=1\r\n[VENDA_*]\r\nPadrao [@VersaoRecibo]\r\n[/VENDA_*]\r\n"
                + "[VENDA_3]\r\nRegulador [@OrgaoRegulador]\r\n[/VENDA_3]\r\n"
                + "[GRUPO=2]\r\n[EMPRESA=10]\r\nLOGO=0\r\nVERSAO=7\r\n[VENDA_*]\r\nEspecial [@VersaoRecibo]\r\n"
                + "[/VENDA_*]\r\n[/EMPRESA=10]\r\n[/GRUPO=2]\r\n");
        Impressao imp = impressao(dir.getPath());
        // LOGO=0 yields a bare "LOGO=" line with no path.
        assertArrayEquals(new String[] { "Especial 7", "LOGO=" }, voucherECF(imp));
        imp.codigoEmpresa = "99";
        // Company 99 has no section and there is no EMPRESA=* section, so the whole file is used:
        // the top-level default section and version 1.
        assertArrayEquals(new String[] { "Padrao 1", "LOGO=" }, voucherECF(imp));
        imp.orgaoRegulador = 3;
        // Regulator 3 has its own section, which takes precedence over the default section.
        assertArrayEquals(new String[] { "Regulador 3", "LOGO=" }, voucherECF(imp));
    }

    @Test
    public void modeloDesconhecidoNaoImprimeEModeloCurtoDaArrayVazio() throws Exception {
        File porta = pasta.newFile();
        porta.delete();
        Impressao imp = impressao("recibo");
        imp.porta = porta.getPath() + ";9";
        // Model 9 returns false, and the port file is never created.
        assertFalse(voucher(imp));
        assertFalse(porta.exists());

        // This template is shorter than 50 characters, so reading the version fails and the ECF
        // call returns an empty array.
        imp = impressao(modelo("LOGO=1\r\nVERSAO=1\r\n").getPath());
        assertEquals(0, voucherECF(imp).length);
    }
}
