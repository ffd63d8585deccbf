/*
 * Builds the text of a boarding ticket from the recibo template file and either sends it to a
 * thermal printer or returns it as lines. montaBilhete narrows the template to the group, company
 * and regulator sections and replaces the [@...] tags. It also joins the QR Code data.
 * PrintBilheteEmbarque opens the port, then walks the lines and turns the cut and QR Code tag
 * lines into device calls, and closes the port in finally. PrintBilheteEmbarqueECF uses the same
 * lines without touching a port. The public fields must be set before either call: porta,
 * ModeloImpressora, the company codes and orgaoRegulador.
 */
package com.w2i.driver.printer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;

/**
 * Bilhete de embarque: monta as linhas da seção EMBARQUE_ do ReciboParam.info e as imprime no
 * modelo "1" (BematechMP4200TH) ou "3" (ElginI9), ou as devolve para a impressora fiscal.
 */
public class BilheteEmbarque {

    /**
     * Tipo de símbolo QR Code no PrintSymbol do ESC_SDK.dll
     */
    private static final int TIPO_SIMBOLO_QRCODE = 204;

    /**
     * Full path of ReciboParam.info inside the folder given to the constructor. It is read again
     * on every ticket.
     */
    private final String arquivoRecibo;
    /**
     * Only one of cupom and cupomEG is set, depending on the constructor used. ModeloImpressora
     * must select the one that exists.
     */
    private BematechMP4200TH cupom;
    private ElginI9 cupomEG;
    public String porta; // porta da impressora, opcionalmente seguida de ";" e do modelo
    /**
     * "1" drives cupom and "3" drives cupomEG. Any other value opens nothing and prints no lines.
     * It must be non-null, because equals is also called in finally.
     */
    public String ModeloImpressora;
    public String NomeEmpresa;
    public boolean EnableDebug;
    /**
     * The group and company codes select the [GRUPO=...] and [EMPRESA=...] sections of the recibo.
     */
    public String codigoEmpresaGrupo;
    public String codigoEmpresa;
    /**
     * Selects the EMBARQUE_ section. The OrgaoRegulador string parameter does not affect this
     * choice; that parameter only feeds the QR Code and the generic tags.
     */
    public int orgaoRegulador;

    public BilheteEmbarque(String pastaRecibo, BematechMP4200TH cupom) {
        arquivoRecibo = Util.PathCombine(pastaRecibo, "ReciboParam.info");
        this.cupom = cupom;
    }

    public BilheteEmbarque(String pastaRecibo, ElginI9 cupomEG) {
        arquivoRecibo = Util.PathCombine(pastaRecibo, "ReciboParam.info");
        this.cupomEG = cupomEG;
    }

    /**
     * Imprime o bilhete de embarque. Qualquer falha devolve false.
     */
    public boolean PrintBilheteEmbarque(String CodigoConcessionaria, String CodigoTerminal, String OrgaoRegulador, String CodigoEmpresa,
            String CodigoOrigem, String NomeOrigem, String CodigoDestino, String NomeDestino,
            String CodigoLinha, String NomeLinha, String NomePassageiro, String CpfPassageiroFormatado,
            Calendar DataNascimento, String RgPassageiroFormatado, Calendar DataHoraViagem, String NumeroBilhetePassagem, String NumeroBilheteEmbarque, double ValorBilheteEmbarque,
            String DistanciaPercurso, int IndicativoReimpressao, String NomeAbreviadoTarifa) {
        try {
            // For "COM1;3", only "COM1" goes to the device; the model part is ignored here. A null
            // porta throws, and the method returns false.
            String _porta = porta;
            if ( porta.contains(";") ) {
                _porta = porta.split(";")[0];    // "COM1"
            }

            if (ModeloImpressora.equals("1")) {
                // The port is closed before it is opened, so a port left open by an earlier call
                // does not block iniciaPorta.
                this.cupom.fechaPorta();
                this.cupom.iniciaPorta(_porta);
            } else if (ModeloImpressora.equals("3")) {
                this.cupomEG.printCreator("i9");
                // The i9 driver takes the port and the baud rate as one comma-separated string.
                this.cupomEG.portOpen(_porta + ",BAUDRATE_115200");
            }

            Retorno_BE_ECF bilhete = montaBilhete(CodigoConcessionaria, CodigoTerminal, OrgaoRegulador, CodigoEmpresa,
                    CodigoOrigem, NomeOrigem, CodigoDestino, NomeDestino, CodigoLinha, NomeLinha, NomePassageiro,
                    CpfPassageiroFormatado, DataNascimento, RgPassageiroFormatado, DataHoraViagem, NumeroBilhetePassagem,
                    NumeroBilheteEmbarque, ValorBilheteEmbarque, DistanciaPercurso, IndicativoReimpressao, NomeAbreviadoTarifa);

            for (String linha : bilhete.LinhasImpressao) {
                // Cut tags become cuts. The model 1 cut is total or partial, following the tag.
                // The model 3 cut has no such choice.
                if (linha.equals(Util.tagCorteTotal) || linha.equals(Util.tagCorteParcial)) {
                    if (ModeloImpressora.equals("1")) {
                        this.cupom.cortaPapel(linha.equals(Util.tagCorteTotal));
                    } else if (ModeloImpressora.equals("3")) {
                        this.cupomEG.cutPaper();
                    }
                } else if (linha.equals(Util.tagQRCodeBilheteEmbarque)) {
                    if (ModeloImpressora.equals("1")) {
                        this.cupom.imprimeQRCode(bilhete.QRCodeImpressao);
                    } else if (ModeloImpressora.equals("3")) {
                        // The QR Code data comes from montaBilhete, not from the template text.
                        this.cupomEG.PrintSymbol(TIPO_SIMBOLO_QRCODE, bilhete.QRCodeImpressao, 0, 0, 0, 0);
                    }
                } else if (ModeloImpressora.equals("1")) {
                    // Model 1 uses compressed font with no attributes, and the line ends in
                    // "\r\n".
                    this.cupom.imprimeTextoFormatado(linha, TipoFonte.Comprimido, false, false, false, false, true);
                } else if (ModeloImpressora.equals("3")) {
                    this.cupomEG.printText(linha, 0, 0, 0); // Normal
                    // Model 3 sends the line break as a separate printText call after the text.
                    this.cupomEG.printText("\n\r", 0, 1, 0);
                }
            }
        } catch (Exception e) {
            // The finally block still runs before this false is returned, so the port is closed on
            // failure too.
            return false;
        } finally {
            // The port is closed or the i9 object destroyed whether printing succeeded or not.
            if (ModeloImpressora.equals("1")) {
                this.cupom.fechaPorta();
            } else if (ModeloImpressora.equals("3")) {
                this.cupomEG.portClose();
                this.cupomEG.printerDestroy();
            }
            if (this.EnableDebug) System.out.println("Finalizando PrintBilheteEmbarque...");
        }
        // Reached only when no exception occurred.
        return true;
    }

    /**
     * Devolve as linhas do bilhete, sem a linha do QR Code, e os dados do QR Code (null quando a
     * seção não o imprime). Em caso de falha LinhasImpressao é um array vazio.
     */
    public Retorno_BE_ECF PrintBilheteEmbarqueECF(String CodigoConcessionaria, String CodigoTerminal, String OrgaoRegulador, String CodigoEmpresa,
            String CodigoOrigem, String NomeOrigem, String CodigoDestino, String NomeDestino,
            String CodigoLinha, String NomeLinha, String NomePassageiro, String CpfPassageiroFormatado,
            Calendar DataNascimento, String RgPassageiroFormatado, Calendar DataHoraViagem, String NumeroBilhetePassagem, String NumeroBilheteEmbarque, double ValorBilheteEmbarque,
            String DistanciaPercurso, int IndicativoReimpressao, String NomeAbreviadoTarifa) {
        // Created before the try, so a failure still returns an object: its lines are an empty
        // array and its QR Code is null.
        Retorno_BE_ECF ret = new Retorno_BE_ECF();
        try {
            Retorno_BE_ECF bilhete = montaBilhete(CodigoConcessionaria, CodigoTerminal, OrgaoRegulador, CodigoEmpresa,
                    CodigoOrigem, NomeOrigem, CodigoDestino, NomeDestino, CodigoLinha, NomeLinha, NomePassageiro,
                    CpfPassageiroFormatado, DataNascimento, RgPassageiroFormatado, DataHoraViagem, NumeroBilhetePassagem,
                    NumeroBilheteEmbarque, ValorBilheteEmbarque, DistanciaPercurso, IndicativoReimpressao, NomeAbreviadoTarifa);
            ArrayList<String> linhas = new ArrayList<String>();
            for (String linha : bilhete.LinhasImpressao) {
                // The QR Code data is copied only when the section holds the QR tag line, so a
                // template without that tag yields null. Cut tags stay in the lines for the caller
                // to handle.
                if (linha.equals(Util.tagQRCodeBilheteEmbarque)) ret.QRCodeImpressao = bilhete.QRCodeImpressao;
                else linhas.add(linha);
            }
            ret.LinhasImpressao = linhas.toArray(new String[0]);
        } catch (Exception e) {
            ret.LinhasImpressao = new String[0];
        }
        if (this.EnableDebug) System.out.println("Finalizando PrintBilheteEmbarqueECF...");
        return ret;
    }

    /**
     * Monta todas as linhas do bilhete a partir da seção EMBARQUE_ do recibo e os dados do QR Code
     */
    private Retorno_BE_ECF montaBilhete(String CodigoConcessionaria, String CodigoTerminal, String OrgaoRegulador, String CodigoEmpresa,
            String CodigoOrigem, String NomeOrigem, String CodigoDestino, String NomeDestino,
            String CodigoLinha, String NomeLinha, String NomePassageiro, String CpfPassageiroFormatado,
            Calendar DataNascimento, String RgPassageiroFormatado, Calendar DataHoraViagem, String NumeroBilhetePassagem, String NumeroBilheteEmbarque, double ValorBilheteEmbarque,
            String DistanciaPercurso, int IndicativoReimpressao, String NomeAbreviadoTarifa) throws Exception {

        // Pesquisa por <GRUPO=???> no arquivo recibo; Se nao encontrar, pega se o padrao...
        String recibo = Util.obtemRecibo(arquivoRecibo, NomeEmpresa);
        // Keeps the whole file text, so each fallback below can search from the top again.
        String reciboBkp = recibo;
        String nomeTag = "GRUPO=" + this.codigoEmpresaGrupo;
        recibo = Util.obtemTextoRecibo(recibo, nomeTag);
        // A missing group section means the search continues over the whole file.
        if (recibo == null) recibo = reciboBkp;

        // Pesquisa por <EMPRESA=???> no arquivo recibo; Se nao encontrar, pega se o padrao...
        nomeTag = "EMPRESA=" + this.codigoEmpresa;
        recibo = Util.obtemTextoRecibo(recibo, nomeTag);
        // If the company section is missing, the search restarts from the whole file for
        // EMPRESA=*, not from the group section. If neither exists, the whole file is used.
        if (recibo == null) {
            recibo = reciboBkp;
            recibo = Util.obtemTextoRecibo(recibo, "EMPRESA=*");
            if (recibo == null) recibo = reciboBkp;
        }

        // The version is taken from the second line within the first 50 characters. For
        // "LOGO=0\r\nVERSAO=1\r\n..." temp[1] is "VERSAO=1", giving "1". A text shorter than 50
        // characters makes substring throw, and the callers turn that into false or an empty
        // array.
        String[] temp = recibo.substring(0, 50).split("\\r?\\n");
        int iVersao = temp[1].indexOf("VERSAO=");
        String versaoRecibo = temp[1].substring(iVersao + "VERSAO=".length());

        nomeTag = "EMBARQUE_" + String.valueOf(orgaoRegulador);
        // With orgaoRegulador 2 and no [EMBARQUE_2] section, the [EMBARQUE_*] section is used.
        String textoRecibo = Util.obtemTextoRecibo(recibo, nomeTag);
        if (textoRecibo == null) {
            nomeTag = "EMBARQUE_*";
            textoRecibo = Util.obtemTextoRecibo(recibo, nomeTag);
        }

        // As datas de 1900, como no cancelamento, fazem preencher [@DataHoraViagem]
        Calendar dataInicio = Calendar.getInstance();
        Calendar dataFim = Calendar.getInstance();
        // Calendar months start at 0, so month 1 here is February.
        dataInicio.set(1900, 1, 1);
        dataFim.set(1900, 1, 2);

        // Substituições simples de tags pré-fixadas na forma [@???]
        Hashtable<String, String> ht = Util.criaArray(NomePassageiro, CpfPassageiroFormatado,
                DataNascimento, RgPassageiroFormatado, "", "",
                DataHoraViagem, NumeroBilheteEmbarque, ValorBilheteEmbarque,
                dataInicio, dataFim, "", "", "", "", "", "", "", IndicativoReimpressao, "",
                this.codigoEmpresa, this.codigoEmpresaGrupo);
        ht.put("[@CodigoConcessionaria]", CodigoConcessionaria);
        ht.put("[@CodigoTerminal]", CodigoTerminal);
        ht.put("[@CodigoOrigem]", CodigoOrigem);
        ht.put("[@NomeOrigem]", NomeOrigem);
        ht.put("[@CodigoDestino]", CodigoDestino);
        ht.put("[@NomeDestino]", NomeDestino);
        ht.put("[@CodigoLinha]", CodigoLinha);
        ht.put("[@NomeLinha]", NomeLinha);
        ht.put("[@NumeroBilhetePassagem]", NumeroBilhetePassagem);
        ht.put("[@NumeroBilheteEmbarque]", NumeroBilheteEmbarque);
        // criaArray formats the value passed in its insurance slot, which is ValorBilheteEmbarque.
        // The default locale decides the separators: 99.9 gives "99,90" in a Brazilian locale.
        ht.put("[@ValorBilheteEmbarque]", ht.get("[@ValorDoSeguro]")); // mesmo formato "#,###.00"
        ht.put("[@DistanciaPercurso]", DistanciaPercurso);
        ht.put("[@NomeAbreviadoTarifa]", NomeAbreviadoTarifa);
        ht.put("[@NomeEmpresa]", NomeEmpresa == null ? "" : NomeEmpresa);
        textoRecibo = Util.trataSubstituicoesTags(textoRecibo, ht);
        // Replaces the tags that do not depend on the ticket data, using the regulator string and
        // the version read above.
        textoRecibo = Util.trataSubstituicoesTagsGenericas(textoRecibo, OrgaoRegulador, versaoRecibo);

        Retorno_BE_ECF ret = new Retorno_BE_ECF();
        // Accepts both CRLF and LF line endings in the template.
        ret.LinhasImpressao = textoRecibo.split("\\r?\\n");
        // The fields are joined with "|". Codes CC, T1, 1, 10, O1, D1, L1, passage BP1, boarding
        // BE1 and value 99.9 give "CC|T1|1|10|O1|D1|L1|<travel date as formatted by
        // criaArray>|BP1|BE1|99,90". The value separators follow the locale.
        ret.QRCodeImpressao = String.join("|", CodigoConcessionaria, CodigoTerminal, OrgaoRegulador, CodigoEmpresa,
                CodigoOrigem, CodigoDestino, CodigoLinha, ht.get("[@DataHoraViagem]"), NumeroBilhetePassagem,
                NumeroBilheteEmbarque, ht.get("[@ValorBilheteEmbarque]"));
        return ret;
    }
}
