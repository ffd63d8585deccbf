package com.w2i.driver.printer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;

/**
 * Builds receipts and boarding tickets from the ReciboParam.info template. Printing methods drive
 * model "1" through the BematechMP4200TH instance and model "3" through the ElginI9 instance,
 * opening and closing the port on each call. The ECF methods only return the lines.
 */
public class Impressao {

    private final String arquivoRecibo;
    public String porta; // porta da impressora, opcionalmente seguida de ";" e do modelo
    public int orgaoRegulador;
    public String codigoEmpresa;
    public String codigoEmpresaGrupo;
    private BematechMP4200TH cupom;
    private ElginI9 cupomEG;
    private String basePathArquivoRecibo;
    public String NomeEmpresa;
    public boolean EnableDebug;
    public String ModeloImpressora;

    /**
     * Both constructors create both printer drivers. The receipt template is always
     * ReciboParam.info inside pastaRecibo.
     */
    public Impressao(String pastaRecibo) {
        basePathArquivoRecibo = pastaRecibo;
        arquivoRecibo = Util.PathCombine(pastaRecibo, "ReciboParam.info");
        // Instância as classes das impressoras...
        cupom = new BematechMP4200TH();
        cupomEG = new ElginI9();
    }

    /**
     * pastaMp2032 is passed on to both driver constructors.
     */
    public Impressao(String pastaMp2032, String pastaRecibo) {
        basePathArquivoRecibo = pastaRecibo;
        arquivoRecibo = Util.PathCombine(pastaRecibo, "ReciboParam.info");
        // Instância as classes das impressoras...
        cupom = new BematechMP4200TH(pastaMp2032);
        cupomEG = new ElginI9(pastaMp2032);
    }

    /**
     * Picks the driver from the model in porta and delegates to BilheteEmbarque. An invalid model
     * throws to the caller here rather than returning false.
     */
    public boolean PrintBilheteEmbarque(String CodigoConcessionaria, String CodigoTerminal, String OrgaoRegulador, String CodigoEmpresa,
            String CodigoOrigem, String NomeOrigem, String CodigoDestino, String NomeDestino,
            String CodigoLinha, String NomeLinha, String NomePassageiro, String CpfPassageiroFormatado,
            java.util.Calendar DataNascimento, String RgPassageiroFormatado, java.util.Calendar DataHoraViagem, String NumeroBilhetePassagem, String NumeroBilheteEmbarque, double ValorBilheteEmbarque,
            String DistanciaPercurso, int IndicativoReimpressao, String NomeAbreviadoTarifa) throws Exception {

        BilheteEmbarque pBE = null;
        String _porta = "";
        String _modeloImpressora = "";
        // The port string has the form "<port>;<model>". For example, "COM1;3" gives port "COM1"
        // and model "3". Without ";" the model is "1".
        if ( porta.contains(";") ) {
            String[] parts = porta.split(";");
            _porta = parts[0];    // "COM1"
            _modeloImpressora = parts[1];    // "1"
        } else {
            _porta = porta;    // "COM1"
            _modeloImpressora = "1"; // Assume a BEMATECH em caso de nao especificad..
        }
        // ModeloImpressora is shared state: imprimeLogotipo, imprimeRecibo and
        // PrintBilheteEmbarqueECF all dispatch on the value written here.
        ModeloImpressora = _modeloImpressora;

        if ( ModeloImpressora.equals("1") ) {
            pBE = new BilheteEmbarque(basePathArquivoRecibo, this.cupom);
        } else if (ModeloImpressora.equals("3")) {
            pBE = new BilheteEmbarque(basePathArquivoRecibo, this.cupomEG);
        } else {
            throw new Exception("Modelo de impressora inválido: " + ModeloImpressora, null);
        }
        // BilheteEmbarque receives the unsplit porta, model suffix included, not _porta.
        pBE.porta = porta;
        pBE.ModeloImpressora = ModeloImpressora;
        pBE.NomeEmpresa = this.NomeEmpresa;
        pBE.EnableDebug = this.EnableDebug;
        pBE.codigoEmpresaGrupo = this.codigoEmpresaGrupo;
        pBE.codigoEmpresa = this.codigoEmpresa;
        pBE.orgaoRegulador = this.orgaoRegulador;
        return pBE.PrintBilheteEmbarque(CodigoConcessionaria,CodigoTerminal,OrgaoRegulador,CodigoEmpresa,
        CodigoOrigem,NomeOrigem,CodigoDestino,NomeDestino,
        CodigoLinha,NomeLinha,NomePassageiro,CpfPassageiroFormatado,
        DataNascimento,RgPassageiroFormatado,DataHoraViagem,NumeroBilhetePassagem,
        NumeroBilheteEmbarque,ValorBilheteEmbarque,DistanciaPercurso,
        IndicativoReimpressao,NomeAbreviadoTarifa);

    }

    /**
     * Neither porta nor ModeloImpressora is passed to BilheteEmbarque on this path.
     */
    public Retorno_BE_ECF PrintBilheteEmbarqueECF(String CodigoConcessionaria, String CodigoTerminal, String OrgaoRegulador, String CodigoEmpresa,
            String CodigoOrigem, String NomeOrigem, String CodigoDestino, String NomeDestino,
            String CodigoLinha, String NomeLinha, String NomePassageiro, String CpfPassageiroFormatado,
            java.util.Calendar DataNascimento, String RgPassageiroFormatado, java.util.Calendar DataHoraViagem, String NumeroBilhetePassagem, String NumeroBilheteEmbarque, double ValorBilheteEmbarque,
            String DistanciaPercurso, int IndicativoReimpressao, String NomeAbreviadoTarifa) throws Exception {

        BilheteEmbarque pBE = null;

        // This path does not parse porta. It uses the model left in ModeloImpressora by an earlier
        // call on this instance, or "1" when none was set.
        if ( ModeloImpressora == null ) ModeloImpressora = "1"; // Assume que sendo null, seja a o modelo BEMATECH... (1)

        if ( ModeloImpressora.equals("1") ) {
            pBE = new BilheteEmbarque(basePathArquivoRecibo, this.cupom);
        } else if (ModeloImpressora.equals("3")) {
            pBE = new BilheteEmbarque(basePathArquivoRecibo, this.cupomEG);
        } else {
            throw new Exception("Modelo de impressora inválido: " + ModeloImpressora, null);
        }
        pBE.NomeEmpresa = this.NomeEmpresa;
        pBE.EnableDebug = this.EnableDebug;
        pBE.codigoEmpresaGrupo = this.codigoEmpresaGrupo;
        pBE.codigoEmpresa = this.codigoEmpresa;
        pBE.orgaoRegulador = this.orgaoRegulador;
        return pBE.PrintBilheteEmbarqueECF(CodigoConcessionaria,CodigoTerminal,OrgaoRegulador,CodigoEmpresa,
        CodigoOrigem,NomeOrigem,CodigoDestino,NomeDestino,
        CodigoLinha,NomeLinha,NomePassageiro,CpfPassageiroFormatado,
        DataNascimento,RgPassageiroFormatado,DataHoraViagem,NumeroBilhetePassagem,
        NumeroBilheteEmbarque,ValorBilheteEmbarque,DistanciaPercurso,
        IndicativoReimpressao,NomeAbreviadoTarifa);

    }

    /**
     * On any failure, LinhasImpressao is an empty array, not null. No QR code is set.
     */
    public Retorno_BE_ECF printApp5VoucherECF_v2(String nomePassageiro, String cpfPassageiroFormatado,
    java.util.Calendar dataNascimento, String rgPassageiroFormatado,
    String sexoPassageiro, String telefonePassageiro,
    java.util.Calendar dataHoraViagem, String numeroBilhete, double valorDoSeguro,
    java.util.Calendar dataInicioVigencia, java.util.Calendar dataFimVigencia,
    String nomeEstipulante, String cnpjFormatadoEstipulante, String enderecoCompletoEstipulante,
    String numeroCertificado, String serie, String percurso,
    String codigoSeguradora, int indicativoReimpressao, String numeroDaSorte) {

    	String[] linhas = this.printApp5VoucherECF(nomePassageiro,cpfPassageiroFormatado,
    			dataNascimento,rgPassageiroFormatado,
    			sexoPassageiro,telefonePassageiro,
    			dataHoraViagem,numeroBilhete,valorDoSeguro,
    			dataInicioVigencia,dataFimVigencia,
    			nomeEstipulante, cnpjFormatadoEstipulante, enderecoCompletoEstipulante,
    			numeroCertificado, serie, percurso,
    			codigoSeguradora, indicativoReimpressao, numeroDaSorte);

    	Retorno_BE_ECF ret = new Retorno_BE_ECF();
    	ret.LinhasImpressao = linhas;
    	ret.QRCodeImpressao = null; // Nenhum QRCode é enviado para a impressora ECF...
    	if (this.EnableDebug) System.out.println("Finalizando printApp5VoucherECF_v2...");

    	return ret;
    }

    /**
     * On any failure, LinhasImpressao is an empty array, not null. No QR code is set.
     */
    public Retorno_BE_ECF printReciboCancelamentoECF_v2(String codigoSeguradora, String nomePassageiro,
    String cpfPassageiroFormatado, java.util.Calendar dataNascimento, String rgPassageiroFormatado,
    java.util.Calendar dataHoraViagem, String numeroBilhete, double valorDoSeguroCancelado,
    String nomeSubEstipulante, String cnpjFormatadoSubEstipulante, String numeroCertificado,
    String serie, String percurso, String numeroDaSorte) {

	    String[] linhas = this.printReciboCancelamentoECF(codigoSeguradora,nomePassageiro,
	    		cpfPassageiroFormatado,dataNascimento,rgPassageiroFormatado,
	    		dataHoraViagem,numeroBilhete,valorDoSeguroCancelado,
	    		nomeSubEstipulante,cnpjFormatadoSubEstipulante,numeroCertificado,
	    		serie,percurso,numeroDaSorte);
    	Retorno_BE_ECF ret = new Retorno_BE_ECF();
    	ret.LinhasImpressao = linhas;
    	ret.QRCodeImpressao = null; // Nenhum QRCode é enviado para a impressora ECF...
    	if (this.EnableDebug) System.out.println("Finalizando printReciboCancelamentoECF_v2...");

    	return ret;
    }

    /**
     * Builds the voucher lines without touching the printer. Any exception yields an empty array.
     */
    public String[] printApp5VoucherECF(String nomePassageiro, String cpfPassageiroFormatado,
    java.util.Calendar dataNascimento, String rgPassageiroFormatado,
    String sexoPassageiro, String telefonePassageiro,
    java.util.Calendar dataHoraViagem, String numeroBilhete, double valorDoSeguro,
    java.util.Calendar dataInicioVigencia, java.util.Calendar dataFimVigencia,
    String nomeEstipulante, String cnpjFormatadoEstipulante, String enderecoCompletoEstipulante,
    String numeroCertificado, String serie, String percurso,
    String codigoSeguradora, int indicativoReimpressao, String numeroDaSorte) {

        try {

            // Pesquisa por <GRUPO=???> no arquivo recibo; Se nao encontrar, pega se o padrao...
            String recibo = Util.obtemRecibo(arquivoRecibo, nomeEstipulante);
            String reciboBkp = recibo; // Efetua um backup do recibo padrao, caso encontre uma versao especial para o grupo/empresa em questao...
            String nomeTag = "GRUPO=" + this.codigoEmpresaGrupo;
            recibo = Util.obtemTextoRecibo(recibo, nomeTag);
            if (recibo == null) recibo = reciboBkp;

            // Pesquisa por <EMPRESA=???> no arquivo recibo; Se nao encontrar, pega se o padrao...
            nomeTag = "EMPRESA=" + this.codigoEmpresa;
            recibo = Util.obtemTextoRecibo(recibo, nomeTag);
            // If no EMPRESA section is found, the search restarts from the full default receipt,
            // so a GRUPO section found above is not kept. EMPRESA=* is tried next, and the full
            // default is the last resort.
            if (recibo == null) {
                recibo = reciboBkp;
                recibo = Util.obtemTextoRecibo(recibo, "EMPRESA=*");
                if (recibo == null) recibo = reciboBkp;
            }

           // The receipt header comes from the first 50 characters. Line 0 is the logo line and
           // line 1 carries VERSAO=. For a second line "VERSAO=2" the version is "2". A receipt
           // shorter than 50 characters, or with fewer than two lines in that span, throws, and
           // the catch below turns that into an empty array.
           String[] temp = recibo.substring(0, 50).split("\\r?\\n");
           int iVersao = temp[1].indexOf("VERSAO=");
           String versaoRecibo = temp[1].substring(iVersao + "VERSAO=".length());
           String logoGenerico = temp[0]; // temp[1] possui informações sobre a versão do recibo...
           // Looks for the sale section for this regulator; for example, orgaoRegulador 3 looks
           // for VENDA_3, then falls back to VENDA_*.
           nomeTag = "VENDA_" + String.valueOf(this.orgaoRegulador);
           String textoRecibo = Util.obtemTextoRecibo(recibo, nomeTag);
           if (textoRecibo == null) {
               nomeTag = "VENDA_*";
               textoRecibo = Util.obtemTextoRecibo(recibo, nomeTag);
           }
           // Substituições simples de tags pré-fixadas na forma [@???]
           Hashtable<String, String> ht = Util.criaArray(nomePassageiro, cpfPassageiroFormatado,
                   dataNascimento, rgPassageiroFormatado, sexoPassageiro, telefonePassageiro,
                   dataHoraViagem, numeroBilhete, valorDoSeguro,
                   dataInicioVigencia, dataFimVigencia, nomeEstipulante,
                   cnpjFormatadoEstipulante, enderecoCompletoEstipulante, numeroCertificado,
                   serie, percurso, codigoSeguradora, indicativoReimpressao, numeroDaSorte,
                   this.codigoEmpresa, this.codigoEmpresaGrupo);
           // Definição especial para [@Serie]
           ht.put("[@Serie]", serie);
           ht.put("[@Percurso]", percurso);
           // These entries are put after criaArray, so they override anything it generated. An
           // empty [@TempoCobertura] removes the tag from the printed text.
           ht.put("[@TempoCobertura]", ""); // Deixa sempre para ficar fora do recibo...
           // Simple [@...] tags are replaced first; the ### generic tags are then handled on the
           // result.
           textoRecibo = Util.trataSubstituicoesTags(textoRecibo, ht);

           // Substituições complexas de tags prefixadas na forma ###Qualquer-Código-com-dígitos-ou-letras###
           textoRecibo = Util.trataSubstituicoesTagsGenericas(textoRecibo, String.valueOf(this.orgaoRegulador),
                   versaoRecibo);

           String[] linhas = textoRecibo.split("\\r?\\n");
           // O logotipo é extraído do pacote da aplicação (jar) e seu caminho anexado ao texto como LOGO=...

           String nomeLogo = logoGenerico;
           if (!nomeLogo.isEmpty()) {
               String path = this.GravaLogotipo(nomeLogo); // Grava o logotipo como um arquivo bmp
               // The path is concatenated directly, so it starts its own last line only when the
               // text already ends in a line break. A logo code "0" or a failed extraction yields
               // "", and just "LOGO=" is appended.
               textoRecibo = textoRecibo + "LOGO=" + path;
           }

           // Split again so the appended LOGO= entry is part of the returned lines.
           linhas = textoRecibo.split("\\r?\\n");
           return linhas;

        } catch (Exception e) {
            return new String[0];
        }
    }

    /**
     * Prints the insurance voucher. Any failure, including an invalid model, returns false instead
     * of throwing.
     */
    public boolean printApp5Voucher(String nomePassageiro, String cpfPassageiroFormatado,
            java.util.Calendar dataNascimento, String rgPassageiroFormatado,
            String sexoPassageiro, String telefonePassageiro,
            java.util.Calendar dataHoraViagem, String numeroBilhete, double valorDoSeguro,
            java.util.Calendar dataInicioVigencia, java.util.Calendar dataFimVigencia,
            String nomeEstipulante, String cnpjFormatadoEstipulante, String enderecoCompletoEstipulante,
            String numeroCertificado, String serie, String percurso,
            String codigoSeguradora, int indicativoReimpressao, String numeroDaSorte) throws Exception {

        try {

            String _porta = "";
            String _modeloImpressora = "";
            if ( porta.contains(";") ) {
                String[] parts = porta.split(";");
                _porta = parts[0];    // "COM1"
                _modeloImpressora = parts[1];    // "1"
            } else {
                _porta = porta;    // "COM1"
                _modeloImpressora = "1"; // Assume a BEMATECH em caso de nao especificad..
            }

            ModeloImpressora = _modeloImpressora;

            // The invalid-model exception is thrown inside the try, so the catch turns it into a
            // false return. The finally then sees a model that matches neither branch and closes
            // nothing.
            if ((this.cupom == null) && (ModeloImpressora.equals("1"))) this.cupom = new BematechMP4200TH();
            else if ((this.cupomEG == null) && (ModeloImpressora.equals("3"))) this.cupomEG = new ElginI9();
            else if ( ((!ModeloImpressora.equals("1")) && (!ModeloImpressora.equals("3"))) )
                throw new Exception("Modelo de impressora inválido: " + ModeloImpressora, null);

            // The port is closed before it is opened again, so each print starts from a freshly
            // opened port.
            if (ModeloImpressora.equals("1")) {
                this.cupom.fechaPorta();
                this.cupom.iniciaPorta(_porta);
            } else if (ModeloImpressora.equals("3")) {
                // For model "3" the driver object is created and the port is opened with a
                // "<port>,BAUDRATE_115200" string, such as "COM1,BAUDRATE_115200". The finally
                // releases both in reverse order.
                this.cupomEG.printCreator("i9");
                this.cupomEG.portOpen(_porta + ",BAUDRATE_115200");
            }

            // Pesquisa por <GRUPO=???> no arquivo recibo; Se nao encontrar, pega se o padrao...
            String recibo = Util.obtemRecibo(arquivoRecibo, nomeEstipulante);
            String reciboBkp = recibo; // Efetua um backup do recibo padrao, caso encontre uma versao especial para o grupo/empresa em questao...
            String nomeTag = "GRUPO=" + this.codigoEmpresaGrupo;
            recibo = Util.obtemTextoRecibo(recibo, nomeTag);
            if (recibo == null) recibo = reciboBkp;

            // Pesquisa por <EMPRESA=???> no arquivo recibo; Se nao encontrar, pega se o padrao...
            nomeTag = "EMPRESA=" + this.codigoEmpresa;
            recibo = Util.obtemTextoRecibo(recibo, nomeTag);
            if (recibo == null) {
                recibo = reciboBkp;
                recibo = Util.obtemTextoRecibo(recibo, "EMPRESA=*");
                if (recibo == null) recibo = reciboBkp;
            }

            // Same header layout as in printApp5VoucherECF. Here a short or malformed header makes
            // the method return false.
            String[] temp = recibo.substring(0, 50).split("\\r?\\n");
            String logoGenerico = temp[0];
            int iVersao = temp[1].indexOf("VERSAO=");
            String versaoRecibo = temp[1].substring(iVersao + "VERSAO=".length());

            nomeTag = "VENDA_" + String.valueOf(orgaoRegulador);
            String textoRecibo = Util.obtemTextoRecibo(recibo, nomeTag);
            if (textoRecibo == null) {
                nomeTag = "VENDA_*";
                textoRecibo = Util.obtemTextoRecibo(recibo, nomeTag);
            }

            // Substituições simples de tags pré-fixadas na forma [@???]
            Hashtable<String, String> ht = Util.criaArray(nomePassageiro, cpfPassageiroFormatado,
                    dataNascimento, rgPassageiroFormatado, sexoPassageiro, telefonePassageiro,
                    dataHoraViagem, numeroBilhete, valorDoSeguro,
                    dataInicioVigencia, dataFimVigencia, nomeEstipulante,
                    cnpjFormatadoEstipulante, enderecoCompletoEstipulante, numeroCertificado,
                    serie, percurso, codigoSeguradora, indicativoReimpressao, numeroDaSorte,
                    this.codigoEmpresa, this.codigoEmpresaGrupo);
            // Definição especial para [@Serie]
            ht.put("[@Serie]", serie);
            ht.put("[@Percurso]", percurso);
            ht.put("[@TempoCobertura]", ""); // Deixa sempre para ficar fora do recibo...
            textoRecibo = Util.trataSubstituicoesTags(textoRecibo, ht);

            // Substituições complexas de tags prefixadas na forma ###Qualquer-Código-com-dígitos-ou-letras###
            textoRecibo = Util.trataSubstituicoesTagsGenericas(textoRecibo, String.valueOf(orgaoRegulador),
                    versaoRecibo);

            String[] linhas = textoRecibo.split("\\r?\\n");
            // Se a string a ser impressa possui LOGO=XXXXX, buscamos a imagem na pacote da aplicação (jar)
            String nomeLogo = linhas[0].startsWith("LOGO=") ? linhas[0] : logoGenerico;

            this.imprimeLogotipo(nomeLogo);
            this.imprimeRecibo(linhas);

        } catch (Exception e) {
            return false;
        } finally {
            // Runs on success and on failure. It releases the port for the model chosen at the
            // start of the try.
            if (ModeloImpressora.equals("1")) {
                this.cupom.fechaPorta();
            } else if (ModeloImpressora.equals("3")) {
                this.cupomEG.portClose();
                this.cupomEG.printerDestroy();
            }
        }
        return true;
    }

    /**
     * Builds the cancellation lines without touching the printer. Any exception yields an empty
     * array.
     */
    public String[] printReciboCancelamentoECF(String codigoSeguradora, String nomePassageiro,
            String cpfPassageiroFormatado, java.util.Calendar dataNascimento, String rgPassageiroFormatado,
            java.util.Calendar dataHoraViagem, String numeroBilhete, double valorDoSeguroCancelado,
            String nomeSubEstipulante, String cnpjFormatadoSubEstipulante, String numeroCertificado,
            String serie, String percurso, String numeroDaSorte) {
        try {
            // Cancelamento
            // Pesquisa por <GRUPO=???> no arquivo recibo; Se nao encontrar, pega se o padrao...
            String recibo = Util.obtemRecibo(arquivoRecibo, nomeSubEstipulante);
            String reciboBkp = recibo; // Efetua um backup do recibo padrao, caso encontre uma versao especial para o grupo/empresa em questao...
            String nomeTag = "GRUPO=" + this.codigoEmpresaGrupo;
            recibo = Util.obtemTextoRecibo(recibo, nomeTag);
            if (recibo == null) recibo = reciboBkp;

            // Pesquisa por <EMPRESA=???> no arquivo recibo; Se nao encontrar, pega se o padrao...
            nomeTag = "EMPRESA=" + this.codigoEmpresa;
            recibo = Util.obtemTextoRecibo(recibo, nomeTag);
            if (recibo == null) {
                recibo = reciboBkp;
                recibo = Util.obtemTextoRecibo(recibo, "EMPRESA=*");
                if (recibo == null) recibo = reciboBkp;
            }

            // Same header layout as in printApp5VoucherECF. Only the version is used, and no logo
            // line is added to the cancellation lines.
            String[] temp = recibo.substring(0, 50).split("\\r?\\n");
            int iVersao = temp[1].indexOf("VERSAO=");
            String versaoRecibo = temp[1].substring(iVersao + "VERSAO=".length());

            nomeTag = "CANCELAMENTO_" + String.valueOf(orgaoRegulador);
            String textoRecibo = Util.obtemTextoRecibo(recibo, nomeTag);
            if (textoRecibo == null) {
                nomeTag = "CANCELAMENTO_*";
                textoRecibo = Util.obtemTextoRecibo(recibo, nomeTag);
            }

            java.util.Calendar dataInicio = java.util.Calendar.getInstance();
            java.util.Calendar dataFim = java.util.Calendar.getInstance();
            // Calendar months are zero-based, so these are 1 and 2 February 1900. Hour, minute and
            // second keep the current time from getInstance.
            dataInicio.set(1900, 1, 1);
            dataFim.set(1900, 1, 2);

            // Substituições simples de tags pré-fixadas na forma [@???]
            Hashtable<String, String> ht = Util.criaArray(nomePassageiro, cpfPassageiroFormatado,
                    dataNascimento, rgPassageiroFormatado, "", "",
                    dataHoraViagem, numeroBilhete, valorDoSeguroCancelado,
                    dataInicio, dataFim, nomeSubEstipulante,
                    cnpjFormatadoSubEstipulante, "", numeroCertificado,
                    "", percurso, codigoSeguradora, 0, numeroDaSorte,
                    this.codigoEmpresa, this.codigoEmpresaGrupo);
            // Definição especial para [@Serie]
            ht.put("[@Serie]", serie);
            ht.put("[@Percurso]", percurso);
            textoRecibo = Util.trataSubstituicoesTags(textoRecibo, ht);

            // Substituições complexas de tags prefixadas na forma ###Qualquer-Código-com-dígitos-ou-letras###
            textoRecibo = Util.trataSubstituicoesTagsGenericas(textoRecibo, String.valueOf(orgaoRegulador),
                    versaoRecibo);

            String[] linhas = textoRecibo.split("\\r?\\n");

            return linhas;
        } catch (Exception e) {
            return new String[0];
        }
    }

    /**
     * Prints the cancellation receipt. Any failure, including an invalid model, returns false
     * instead of throwing.
     */
    public boolean printReciboCancelamento(String codigoSeguradora, String nomePassageiro,
            String cpfPassageiroFormatado, java.util.Calendar dataNascimento, String rgPassageiroFormatado,
            java.util.Calendar dataHoraViagem, String numeroBilhete, double valorDoSeguroCancelado,
            String nomeSubEstipulante, String cnpjFormatadoSubEstipulante, String numeroCertificado,
            String serie, String percurso, String numeroDaSorte) throws Exception {
        // Cancelamento
        try {
            String _porta = "";
            String _modeloImpressora = "";
            if ( porta.contains(";") ) {
                String[] parts = porta.split(";");
                _porta = parts[0];    // "COM1"
                _modeloImpressora = parts[1];    // "1"
            } else {
                _porta = porta;    // "COM1"
                _modeloImpressora = "1"; // Assume a BEMATECH em caso de nao especificad..
            }
            ModeloImpressora = _modeloImpressora;

            if ((this.cupom == null) && (ModeloImpressora.equals("1"))) this.cupom = new BematechMP4200TH();
            else if ((this.cupomEG == null) && (ModeloImpressora.equals("3"))) this.cupomEG = new ElginI9();
            else if ( ((!ModeloImpressora.equals("1")) && (!ModeloImpressora.equals("3"))) )
                throw new Exception("Modelo de impressora inválido: " + ModeloImpressora, null);

            if (ModeloImpressora.equals("1")) {
                this.cupom.fechaPorta();
                this.cupom.iniciaPorta(_porta);
            } else if (ModeloImpressora.equals("3")) {
                this.cupomEG.printCreator("i9");
                this.cupomEG.portOpen(_porta + ",BAUDRATE_115200");
            }

            // Pesquisa por <GRUPO=???> no arquivo recibo; Se nao encontrar, pega se o padrao...
            String recibo = Util.obtemRecibo(arquivoRecibo, nomeSubEstipulante);
            String reciboBkp = recibo; // Efetua um backup do recibo padrao, caso encontre uma versao especial para o grupo/empresa em questao...
            String nomeTag = "GRUPO=" + this.codigoEmpresaGrupo;
            recibo = Util.obtemTextoRecibo(recibo, nomeTag);
            if (recibo == null) recibo = reciboBkp;

            // Pesquisa por <EMPRESA=???> no arquivo recibo; Se nao encontrar, pega se o padrao...
            nomeTag = "EMPRESA=" + this.codigoEmpresa;
            recibo = Util.obtemTextoRecibo(recibo, nomeTag);
            if (recibo == null) {
                recibo = reciboBkp;
                recibo = Util.obtemTextoRecibo(recibo, "EMPRESA=*");
                if (recibo == null) recibo = reciboBkp;
            }

            String[] temp = recibo.substring(0, 50).split("\\r?\\n");
            String logoGenerico = temp[0]; // temp[1] possui informações sobre a versão do recibo...
            int iVersao = temp[1].indexOf("VERSAO=");
            String versaoRecibo = temp[1].substring(iVersao + "VERSAO=".length());

            nomeTag = "CANCELAMENTO_" + String.valueOf(orgaoRegulador);
            String textoRecibo = Util.obtemTextoRecibo(recibo, nomeTag);
            if (textoRecibo == null) {
                nomeTag = "CANCELAMENTO_*";
                textoRecibo = Util.obtemTextoRecibo(recibo, nomeTag);
            }

            // Trabalhando com data/hora:
            java.util.Calendar dataInicio = java.util.Calendar.getInstance();
            java.util.Calendar dataFim = java.util.Calendar.getInstance();
            // Zero-based months again: 1 and 2 February 1900, with the current time of day.
            dataInicio.set(1900, 1, 1);
            dataFim.set(1900, 1, 2);

            // Substituições simples de tags pré-fixadas na forma [@???]
            Hashtable<String, String> ht = Util.criaArray(nomePassageiro, cpfPassageiroFormatado,
                    dataNascimento, rgPassageiroFormatado, "", "",
                    dataHoraViagem, numeroBilhete, valorDoSeguroCancelado,
                    dataInicio, dataFim, nomeSubEstipulante,
                    cnpjFormatadoSubEstipulante, "", numeroCertificado,
                    "", percurso, codigoSeguradora, 0, numeroDaSorte,
                    this.codigoEmpresa, this.codigoEmpresaGrupo);
            // Definição especial para [@Serie]
            ht.put("[@Serie]", serie);
            ht.put("[@Percurso]", percurso);
            textoRecibo = Util.trataSubstituicoesTags(textoRecibo, ht);

            // Substituições complexas de tags prefixadas na forma ###Qualquer-Código-com-dígitos-ou-letras###
            textoRecibo = Util.trataSubstituicoesTagsGenericas(textoRecibo, String.valueOf(orgaoRegulador),
                    versaoRecibo);

            String[] linhas = textoRecibo.split("\\r?\\n");
            // As in the voucher, a LOGO= first line overrides the header logo.
            String nomeLogo = linhas[0].startsWith("LOGO=") ? linhas[0] : logoGenerico;

            this.imprimeLogotipo(nomeLogo);
            this.imprimeRecibo(linhas);
        } catch (Exception e) {
            return false;
        } finally {
            if (ModeloImpressora.equals("1")) {
                this.cupom.fechaPorta();
            } else if (ModeloImpressora.equals("3")) {
                this.cupomEG.portClose();
                this.cupomEG.printerDestroy();
            }

        }
        return true;
    }

    /**
     * Prints the logo named by a "LOGO=<code>" line, where code "0" means no logo. The image
     * <code>.bmp is taken from the classpath and cached as a file under the class root (the
     * temporary folder when run from a jar). An existing file is reused as is, and an extraction
     * failure silently skips the logo.
     */
    private void imprimeLogotipo(String logoInfo) {
        // Uma linha no recibo com os dados de um logotio LOGO=XXXXX
        // diz respeito ao código da imagem e chama a função imprimeBitmap
        String codigoImagem = logoInfo.substring("LOGO=".length());
        String arquivoImagem = codigoImagem + ".bmp";

        // The check is made after stripping "LOGO=", so only the exact line "LOGO=0" disables the
        // logo.
        if ("0".equals(codigoImagem)) return;

        // Obtem o class loader de referência a esta classe:
        ClassLoader classLoader = Impressao.class.getClassLoader();
        // Obtem o caminho da raiz de todas classes do projeto (pacote corrente):
        // dentro do diretório do projeto; rodando de um jar não há essa raiz e usa-se a pasta temporária
        URL raiz = classLoader.getResource("");
        File classpathRoot = raiz == null ? new File(System.getProperty("java.io.tmpdir")) : new File(URI.create(raiz.toString()));
        // Caminho completo de cada imagem logotipo...
        String path = classpathRoot.getPath() + File.separator + arquivoImagem;
        File f = new File(path);

        // O arquivo em si já existe?
        if (!f.exists() || f.isDirectory()) { // Nao existe?
            try { // Retiramos do pacote de recursos a imagem para criar o file físico...
                this.extraiArquivoRecurso(arquivoImagem, path);
            } catch (IOException e) {
                return;
            }
        }
        // Any model other than "1" or "3" prints no logo.
        if (ModeloImpressora.equals("1")) {
            this.cupom.imprimeBitmap(path, ModoImpressaoImagem.Retrato);
        } else if (ModeloImpressora.equals("3")) {
            cupomEG.PrintImage(path,3);
        }
    }

    /**
     * Same lookup as imprimeLogotipo, but it only writes the file and returns its path. It returns
     * "" for code "0" or when extraction fails.
     */
    private String GravaLogotipo(String logoInfo) {
        // Uma linha no recibo com os dados de um logotio LOGO=XXXXX
        // diz respeito ao código da imagem, que é gravada como arquivo bmp
        String codigoImagem = logoInfo.substring("LOGO=".length());
        String arquivoImagem = codigoImagem + ".bmp";

        if ("0".equals(codigoImagem)) return "";

        // Obtem o class loader de referência a esta classe:
        ClassLoader classLoader = Impressao.class.getClassLoader();
        // Obtem o caminho da raiz de todas classes do projeto (pacote corrente):
        // dentro do diretório do projeto; rodando de um jar não há essa raiz e usa-se a pasta temporária
        URL raiz = classLoader.getResource("");
        File classpathRoot = raiz == null ? new File(System.getProperty("java.io.tmpdir")) : new File(URI.create(raiz.toString()));
        // Caminho completo de cada imagem logotipo...
        String path = classpathRoot.getPath() + File.separator + arquivoImagem;
        File f = new File(path);

        // O arquivo em si já existe?
        if (!f.exists() || f.isDirectory()) { // Nao existe?
            try { // Retiramos do pacote de recursos a imagem para criar o file físico...
                this.extraiArquivoRecurso(arquivoImagem, path);
            } catch (IOException e) {
                return "";
            }
        }
        return path; // Devolve o caminho do arquivo gravado...
    }

    /**
     * Copies a classpath resource to destFile. Errors while copying, including a missing resource
     * with a null URL, are printed, the partial file is deleted and they reach the caller as an
     * IOException.
     */
    private void extraiArquivoRecurso(String resourceName, String destFile) throws IOException {

        // Pegamos a URL do arquivo como Resource
	URL resourceUrl = getClass().getClassLoader().getResource(resourceName);
        byte[] buffer = new byte[4096];
        int byteCount = 0;

        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            inputStream = resourceUrl.openStream();
	    outputStream = new FileOutputStream(destFile);

            // Copiando o conteudo do arquivo...
            while ( (byteCount = inputStream.read(buffer)) >= 0 ) {
                outputStream.write(buffer, 0, byteCount);
            }
        } catch (Exception e) {
            System.out.println("ERRO = " + e);
            if ( outputStream != null) { // Fecha e apaga o arquivo parcial...
                outputStream.close();
                new File(destFile).delete();
            }
            throw new IOException(e);
        } finally {
            if ( inputStream != null) inputStream.close(); // Fecha arquivo de leitura,
            if ( outputStream != null) {
                outputStream.flush();
                outputStream.close();
                }
        }
    }

	/**
	 * One piece of a receipt line, together with the print style it was tagged with.
	 */
	final class TextPart {
		public String texto;
		public TipoImpressao tipoImpressao;

		public TextPart(String texto) {
			this.texto = texto;
		}
	}

	private void imprimeRecibo(String[] linhas) {
		if ((linhas == null) || (linhas.length == 0)) return;

		String buffer = null;
		ArrayList<TextPart> partes = new ArrayList<TextPart>();

		for (int i = 0; i < linhas.length; i++) {
			buffer = linhas[i];
			partes.clear();

			// Sem indicação especial de logotipo?
			if (!buffer.startsWith("LOGO=")) { // Trata um subconjunto de tags XML:
				//   < I T > TITULO </ T > < N > NEGRITO </ N > < I > ITALICO </ I > NORMAL
				String[] linhaQ = Util.multiSplit(buffer,"<iT><fT><iN><fN><iI><fI>");
				// Cada buffer pode ser uma string de texto com n partes, sendo que cada uma delas pode ter
				// um tipo distinto de impressão... (Normal, Destacado, Itálico, ou TITULO)
				// O split das tags acima devem gerar um array de texto, sendo que cada elemento
				// é uma parte de texto que pode ser do tipo TITULO, NEGRITO, ITALICO, NORMAL.
				// Substituimos cada uma delas por uma string vazia a fim de retirar a informação
				// de tipo de impressão do texto.
				for (int j = 0; j < linhaQ.length; j ++) {
					// The style comes from the first matching marker, checked in the order title,
					// bold, italic. A piece with no marker is normal. All markers are then
					// removed, and a piece left empty is dropped.
					if ((linhaQ[j] != null) && (linhaQ[j].length() > 0)) {
						TextPart tp = new TextPart(linhaQ[j]);
                                                if (tp.texto.indexOf("iT>")>=0) tp.tipoImpressao = TipoImpressao.Titulo;
                                                else if (tp.texto.indexOf("iN>")>=0) tp.tipoImpressao = TipoImpressao.Negrito;
                                                else if (tp.texto.indexOf("iI>")>=0) tp.tipoImpressao = TipoImpressao.Italico;
                                                else tp.tipoImpressao = TipoImpressao.Normal;
						// replaceAll takes a regex, but these markers contain no special
						// characters, so they match literally.
						tp.texto = tp.texto.replaceAll("iT>", "");
						tp.texto = tp.texto.replaceAll("iN>", "");
						tp.texto = tp.texto.replaceAll("iI>", "");
						tp.texto = tp.texto.replaceAll("fT>", "");
						tp.texto = tp.texto.replaceAll("fN>", "");
						tp.texto = tp.texto.replaceAll("fI>", "");
						if (tp.texto.length() > 0) partes.add(tp);
					}
				}

				if ( partes.size() > 0 ) {
					for(int j = 0; j < partes.size(); j ++) {
						TextPart parte = partes.get(j);

						// The cut test is made on the whole line, so it runs once per non-empty
						// part of that line.
						if ((buffer.equals(Util.tagCorteTotal)) || (buffer.equals(Util.tagCorteParcial))) {
                                                        if (ModeloImpressora.equals("1")) {
                                                            // Model "1" distinguishes a full cut from a partial
                                                            // cut. Model "3" makes the same cut call for both.
                                                            this.cupom.cortaPapel(buffer.equals(Util.tagCorteTotal));
                                                        } else if (ModeloImpressora.equals("3")) {
                                                            this.cupomEG.cutPaper();
                                                        }
						} else {
							if (parte.tipoImpressao == TipoImpressao.Normal) {
								// Não é informado o tipo de fonte ou outro parâmetro!
								if (ModeloImpressora.equals("1")) {
									// Model "1" always uses the compressed font; only the style
									// flags differ between part types.
									this.cupom.imprimeTextoFormatado(parte.texto, TipoFonte.Comprimido, false, false, false, false, false);
								} else if (ModeloImpressora.equals("3")) {
									this.cupomEG.printText(parte.texto, 0, 0, 0); // Normal
								}
							} else if (parte.tipoImpressao == TipoImpressao.Titulo) {
								// Não é informado o tipo de fonte ou outro parâmetro!
								if (ModeloImpressora.equals("1")) {
									this.cupom.imprimeTextoFormatado(parte.texto, TipoFonte.Comprimido, false, false, true, true, false);
								} else if (ModeloImpressora.equals("3")) {
									this.cupomEG.printText(parte.texto, 0, 2, 16);
								}
							} else if (parte.tipoImpressao == TipoImpressao.Negrito) {
								// Não é informado o tipo de fonte ou outro parâmetro!
								if (ModeloImpressora.equals("1")) {
									this.cupom.imprimeTextoFormatado(parte.texto, TipoFonte.Comprimido, false, false, false, true, false);
								} else if (ModeloImpressora.equals("3")) {
									this.cupomEG.printText(parte.texto, 0, 2, 0);
								}
							} else if (parte.tipoImpressao == TipoImpressao.Italico) {
								// Não é informado o tipo de fonte ou outro parâmetro!
								if (ModeloImpressora.equals("1")) {
									this.cupom.imprimeTextoFormatado(parte.texto, TipoFonte.Comprimido, true, false, false, false, false);
								} else if (ModeloImpressora.equals("3")) {
									this.cupomEG.printText(parte.texto, 0, 1, 0);
								}
							}
						}
					}
				} else {
					// A line that produced no part is printed unchanged, or cuts if it is a cut
					// line, so it still gets the line feed below.
					if ((buffer.equals(Util.tagCorteTotal)) || (buffer.equals(Util.tagCorteParcial))) {
                                                if (ModeloImpressora.equals("1")) {
                                                    this.cupom.cortaPapel(buffer.equals(Util.tagCorteTotal));
                                                } else if (ModeloImpressora.equals("3")) {
                                                    this.cupomEG.cutPaper();
                                                }
					} else {
						if (ModeloImpressora.equals("1")) {
							this.cupom.imprimeTextoFormatado(buffer, TipoFonte.Comprimido, false, false, false, false, false);
						} else if (ModeloImpressora.equals("3")) {
							this.cupomEG.printText(buffer, 0, 1, 0);
                                                }
					}
				}
				// Cut lines get no line feed after them.
				if (!((buffer.equals(Util.tagCorteTotal)) || (buffer.equals(Util.tagCorteParcial)))) {
					if (ModeloImpressora.equals("1")) {
						this.cupom.imprimeTextoFormatado("", TipoFonte.Comprimido, false, false, false, false, true);
					} else if (ModeloImpressora.equals("3")) {
						this.cupomEG.printText("\n\r", 0, 1, 0);
					}
                                }
                        }
		}
	}

}
