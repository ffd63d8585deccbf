/*
 * Tests the Util rules that receipts depend on: cutting a tagged section out of a receipt
 * template, splitting text on style markers, filling the placeholder table, and the encode/decode
 * round trip.
 */
package com.w2i.driver.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;
import java.util.Hashtable;

import org.junit.Test;

/**
 * Regras do Util em que os recibos se apoiam
 */
public class UtilTest {

    @Test
    public void obtemTextoReciboCortaASecaoSemALinhaDaTag() {
        String recibo = "LOGO=1\r\n[VENDA_*]\r\nLinha 1\r\nLinha 2\r\n[/VENDA_*]\r\n";
        // Only the lines between the [TAG] and [/TAG] lines come back. The result is null when the
        // tag is absent or when either the opening or the closing line is missing.
        assertEquals("Linha 1\r\nLinha 2\r\n", Util.obtemTextoRecibo(recibo, "VENDA_*"));
        assertNull(Util.obtemTextoRecibo(recibo, "VENDA_3"));
        assertNull(Util.obtemTextoRecibo("[GRUPO=2]\r\nLinha\r\n", "GRUPO=2"));
        assertNull(Util.obtemTextoRecibo("Linha\r\n[/GRUPO=2]\r\n", "GRUPO=2"));
    }

    @Test
    public void multiSplitSeparaOsMarcadoresDeEstilo() {
        String[] partes = Util.multiSplit("Valor: <iN>10,00<fN> fim", "<iT><fT><iN><fN><iI><fI>");
        // After a split, each piece still starts with the marker minus its '<'. Text with no
        // markers comes back as a one-element array.
        assertArrayEquals(new String[] { "Valor: ", "iN>10,00", "fN> fim" }, partes);
        assertArrayEquals(new String[] { "sem marcas" }, Util.multiSplit("sem marcas", "<iT><fT>"));
    }

    @Test
    public void criaArrayDataDeNascimentoSoDepoisDe1900EDocumentoCpfAntesDoRg() {
        Calendar nascimento = Calendar.getInstance();
        nascimento.set(1980, Calendar.MAY, 20);
        Calendar antiga = Calendar.getInstance();
        antiga.set(1900, 0, 1);

        Hashtable<String, String> ht = criaArray(nascimento, "123.456.789-00", "12.345.678-9");
        assertEquals("20/05/1980", ht.get("[@DataNascimento]"));
        assertEquals("CPF: 123.456.789-00", ht.get("[@Documento]"));

        // A birth date of 1 January 1900 prints as empty. A blank CPF (" ") makes the document
        // fall back to the RG.
        ht = criaArray(antiga, " ", "12.345.678-9");
        assertEquals("", ht.get("[@DataNascimento]"));
        assertEquals("RG: 12.345.678-9", ht.get("[@Documento]"));
    }

    @Test
    public void encodeEDecodeDevolvemOTemplate() {
        String template = "LOGO=1\r\nVERSAO=1\r\n[VENDA_*]\r\n<iT>Titulo<fT> [@NomePassageiro] ~\r\n[/VENDA_*]\r\n";
        String codificado = Util.encode(template);
        assertEquals('M', codificado.charAt(0));
        // The decoded text must match exactly, including the CRLFs, the section tags, the style
        // markers and '~'.
        assertEquals(template, Util.decode(codificado));
    }

    /**
     * Only the birth date, CPF and RG vary. The other arguments are fixed values, empty strings,
     * zero or null.
     */
    private static Hashtable<String, String> criaArray(Calendar nascimento, String cpf, String rg) {
        return Util.criaArray("Fulano", cpf, nascimento, rg, "M", "", Calendar.getInstance(), "1", 1.5,
                null, null, "", "", "", "", "", "", "", 0, "", null, null);
    }
}
