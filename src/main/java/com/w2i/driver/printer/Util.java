package com.w2i.driver.printer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Metódos destinados ao tratamento dos relatórios destinados a impressora
 */
class Util {

	/**
	 * Tag de corte total do papel
	 */
	public static final String tagCorteTotal = "<@CorteTotal>";

	/**
	 * Tag de corte parcial do papel
	 */
	public static final String tagCorteParcial = "<@CorteParcial>";

	/**
	 * Tag para a impressão do código qrCode do tipo BilheteEmbarque
	 */
	public static final String tagQRCodeBilheteEmbarque = "<@QRCodeBilheteEmbarque>";

	/**
	 * Tag para a impressão do código qrCode do tipo padrão 1
	 */
	public static final String tagQRcode_Padrao1 = "<@QRcode_Padrao1>";

	/**
	 * String vazia
	 */
	public static final String EMPTY = "";

	/**
	 * Versão do driver
	 */
	public static final String driverVersion = "3.3.1";

	private static final byte variant = 1;

	/**
	 * Data de referência para validar a data de nascimento
	 */
	public static Calendar dataBase = null;

	static {
		// instancia as datas
		dataBase = Calendar.getInstance();
		// declara é como a data principal do sistema
		dataBase.set(1900, 1, 1);
	}

	/**
	 * Concatena uma string com a string responsável por representar o path
	 *
	 * @param rootPath
	 *            - Path que será fragmentado
	 *
	 * @param concatPath
	 *            - Path que será concatenado na string passada por parâmetro
	 * @return String concatenada
	 *
	 */
	public static String PathCombine(String rootPath, String concatPath) {
		// Joins with the platform separator. A null rootPath makes new File throw
		// NullPointerException.
		File root = new File(rootPath);
		File concat = new File(root, concatPath);
		return concat.getPath();
	}

	/**
	 *
	 * @param arquivoRecibo
	 *            Arquivo através do qual irá armazer a configuração do recibo
	 * @param nomeEstipulante
	 * @return String com as configurações do recibo
	 * @throws IOException
	 */
	public static String obtemRecibo(String arquivoRecibo, String nomeEstipulante) throws IOException {
		return obtemRecibo(arquivoRecibo, nomeEstipulante, true);
	}

	public static String obtemRecibo(String arquivoRecibo, String nomeEstipulante, boolean decodificado)
			throws IOException, FileNotFoundException {
		StringBuilder sb = new StringBuilder();
		byte[] buffer;
		int numberofBytesToRead;

		FileInputStream inputStream = null;
		try {

			buffer = new byte[4096];
			inputStream = new FileInputStream(arquivoRecibo);

			// Enquanto houver caracteres para ler - Lê os caracteres.
			while ((numberofBytesToRead = inputStream.read(buffer)) != -1) {
				// Each chunk of up to 4096 bytes becomes text on its own with the platform default
				// charset, so a multi-byte character split across two reads is not rebuilt.
				sb.append(new String(buffer, 0, numberofBytesToRead));
			}
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
		}

		// decode turns the text back into bytes with the same default charset before shifting, so
		// the result depends on that charset as well.
		if (decodificado) {
			return decode(sb.toString());
		} else {
			return sb.toString();
		}
	}

	/**
	 * Função que captura o texto entre as tags de abertura e fechamento
	 *
	 * @param recibo
	 *            Configuração do recibo através do qual será realizada a
	 *            impressão
	 * @param nomeTag
	 *            Nome da Tag
	 * @return String com a tag selecionada
	 */
	public static String obtemTextoRecibo(String recibo, String nomeTag) {
		String tagAbre = "[" + nomeTag + "]";
		String tagFecha = "[/" + nomeTag + "]";

		// inicia a variavel de inicio e fim com o índice das tags
		int inicio = recibo.indexOf(tagAbre);
		int fim = recibo.indexOf(tagFecha);
		// verifica se alguma das tags não foi encontrada e realiza o retorno nulo
		if (inicio < 0 || fim < 0) {
			return null;
		} else {
			// Skips the opening tag and the two characters right after it. With "[A]" found at
			// index 10, the text starts at index 15 and runs up to the closing tag.
			inicio += tagAbre.length() + 2;
			return recibo.substring(inicio, fim);
		}
	}

	/**
	 * Metódo responsável pela criação das variáveis a serem impressas
	 *
	 * @param nomePassageiro
	 *            Nome do passageiro
	 * @param cpfPassageiroFormatado
	 *            O CPF do passageiro devidamente formamtado
	 * @param dataNascimento
	 *            Data de nascimento
	 * @param rgPassageiroFormatado
	 *            RG do passangeiro formatato
	 * @param sexoPassageiro
	 *            Sexo do passageiro
	 * @param telefonePassageiro
	 *            Telefone do passageiro
	 * @param dataHoraViagem
	 *            Data e hora da viagem
	 * @param numeroBilhete
	 *            Número do bilhet
	 * @param valorDoSeguro
	 *            Valor do seguro
	 * @param dataInicioVigencia
	 *            Data de início da vigência do seguro
	 * @param dataFimVigencia
	 *            Data de fim da vigência do seguro
	 * @param nomeEstipulante
	 *            Nome do estipulante
	 * @param cnpjFormatadoEstipulante
	 *            CNPJ do estipulante
	 * @param enderecoCompletoEstipulante
	 *            Endereço do estipulante
	 * @param numeroCertificado
	 *            Número do certificado inserido
	 * @param serie
	 *            Série
	 * @param percurso
	 *            Percurso
	 * @param codigoSeguradora
	 *            Código da Seguradora
	 * @param indicativoReimpressao
	 *            O indicativo de reimpressão
	 * @param numeroDaSorte
	 *            Número da sorte
	 * @param codigoEmpresa
	 *            Código da Empresa
	 * @param codigoEmpresaGrupo
	 *            Código do grupo da empresa
	 *
	 * @return Resgistro com as variaveis modificadas para a impressão
	 */
	public static Hashtable<String, String> criaArray(String nomePassageiro, String cpfPassageiroFormatado,
			Calendar dataNascimento, String rgPassageiroFormatado, String sexoPassageiro, String telefonePassageiro,
			Calendar dataHoraViagem, String numeroBilhete, double valorDoSeguro, Calendar dataInicioVigencia,
			Calendar dataFimVigencia, String nomeEstipulante, String cnpjFormatadoEstipulante,
			String enderecoCompletoEstipulante, String numeroCertificado, String serie, String percurso,
			String codigoSeguradora, int indicativoReimpressao, String numeroDaSorte, String codigoEmpresa,
			String codigoEmpresaGrupo) {
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		SimpleDateFormat sdfh = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		// There is no leading zero and always two decimals, with separators from the default
		// locale. 1234.5 gives "1,234.50" in an English locale and "1.234,50" in Brazilian
		// Portuguese, and 0.5 gives ".50" or ",50".
		NumberFormat nf = new DecimalFormat("#,###.00");

		// criaçao de uma variavel hashtable para atribuir os valores aos
		// parametros
		Hashtable<String, String> ht = new Hashtable<String, String>();
		// armazena o nome do passageiro
		ht.put("[@NomePassageiro]", nomePassageiro);
		// utiliza-se a mesma abordagem no CpfPassageiro
		ht.put("[@CpfPassageiroFormatado]", cpfPassageiroFormatado);
		// a data de nascimento só é usada se for posterior à data de referência
		if (dataNascimento.compareTo(dataBase) > 0) {
			// Hashtable rejects null values, so every put here without a null check throws
			// NullPointerException on a null argument. dataNascimento must also be non-null for
			// compareTo, and it must be strictly later than dataBase to be printed.
			ht.put("[@DataNascimento]", sdf.format(dataNascimento.getTime()));
		} else {
			ht.put("[@DataNascimento]", EMPTY);
		}
		// e com o RG
		ht.put("[@RgPassageiroFormatado]", rgPassageiroFormatado);
		// usa tbem para o Sexo
		ht.put("[@SexoPassageiro]", sexoPassageiro);
		// usa tbem para o telefone
		ht.put("[@TelefonePassageiro]", telefonePassageiro);
		// e no numero do bilhete
		ht.put("[@NumeroBilhete]", numeroBilhete);
		// para o valor do seguro
		ht.put("[@ValorDoSeguro]", nf.format(valorDoSeguro));

		// The cancelled value is always the same formatted amount as the insured value.
		ht.put("[@ValorDoSeguroCancelado]", nf.format(valorDoSeguro));

		// e em seguida na data de incio e fim da vigencia

		ht.put("[@DataInicioVigencia]", dataInicioVigencia != null ? sdfh.format(dataInicioVigencia.getTime()) : "");
		ht.put("[@DataFimVigencia]", dataFimVigencia != null ? sdfh.format(dataFimVigencia.getTime()) : "");

		// NumeroDaSorte
		ht.put("[@NumeroDaSorte]", numeroDaSorte);
		// estipulante
		ht.put("[@NomeEstipulante]", nomeEstipulante);
		// Cnpj
		ht.put("[@CNPJFormatadoEstipulante]", cnpjFormatadoEstipulante);
		// Endereço
		ht.put("[@EnderecoCompletoEstipulante]", enderecoCompletoEstipulante);
		// Numero do Certificado
		ht.put("[@NumeroCertificado]", numeroCertificado);
		// codigo da Seguradora
		ht.put("[@CodigoSeguradora]", codigoSeguradora);
		// indicativo de reimpressao

		ht.put("[@IndicativoReimpressao]", indicativoReimpressao == 1 ? "** Reimpressão **" : "");

		// get a data e hora da viagem
		if (dataInicioVigencia != null && dataFimVigencia != null
				&& dataInicioVigencia.compareTo(dataFimVigencia) != 0) {
			// The travel date and time are filled only when both coverage dates exist and differ;
			// otherwise the tag becomes empty.
			ht.put("[@DataHoraViagem]", dataHoraViagem != null ? sdfh.format(dataHoraViagem.getTime()) : "");
		} else {
			ht.put("[@DataHoraViagem]", "");
		}

		// CPF takes precedence, and RG is used only when the CPF is null or blank.
		ht.put("[@Documento]", montaNumeroDocumento(cpfPassageiroFormatado, rgPassageiroFormatado));

		ht.put("[@CodigoEmpresa]", codigoEmpresa == null ? "" : codigoEmpresa);
		ht.put("[@CodigoEmpresaGrupo]", codigoEmpresaGrupo == null ? "" : codigoEmpresaGrupo);

		return ht;
	}

	/**
	 * Metódo destinado a montar o tipo de documento enviado pelo colaborador
	 *
	 * @param cpfPassageiroFormatado
	 *            CPF já formatado
	 * @param rgPassageiroFormatado
	 *            RG já formatado
	 * @return Documento com o prefixo CPF ou RG, ou vazio se nenhum for informado
	 */
	public static String montaNumeroDocumento(String cpfPassageiroFormatado, String rgPassageiroFormatado) {
		// verifica se o CPF não é nulo nem vazio após o trim e cola o
		// prefixo ao número passado
		if (cpfPassageiroFormatado != null && cpfPassageiroFormatado.trim().length() > 0) {
			return "CPF: " + cpfPassageiroFormatado;
		} else
		// em seguida verifica o RG e cola o prefixo a string
		if (rgPassageiroFormatado != null && rgPassageiroFormatado.trim().length() > 0) {
			return "RG: " + rgPassageiroFormatado;
		} else {
			return "";
		}
	}

	/**
	 * Metódo responsável pela substituição das Tags que estarão presentes no
	 * programa destinado a impressão
	 *
	 * @param recibo
	 *            Recibo a ser analizado
	 * @param ht
	 *            O Hastable onde estarão armazenadas as variável de impressão
	 * @return String já com as tags substituidas
	 */
	public static String trataSubstituicoesTags(String recibo, Hashtable<String, String> ht) {
		String novoRecibo = recibo;
		// cria o iterator que irá percorrer o hasttable
		Enumeration<String> it = ht.keys();
		// percorre todas as tags presentes na hashtable
		while (it.hasMoreElements()) {
			// Keys are matched literally, and $ or \ in values stay as plain text. Hashtable order
			// is unspecified, so if a value contains another tag, whether that tag is also
			// replaced depends on the order.
			String key = it.nextElement();
			// a cada tag um valor será substituido
			novoRecibo = novoRecibo.replaceAll(Pattern.quote(key), Matcher.quoteReplacement(ht.get(key)));
		}
		return novoRecibo;
	}

	/**
	 * Metódo reponsável por colocar as tag deste escopo em vigencia
	 *
	 * @param recibo
	 *            Recibo que conterá a substituição
	 * @param orgaoRegulador
	 *            Quem é o orgão regulador atraves do qual estas diretrizes estão
	 *            em vigencia
	 * @param versaoRecibo
	 *            A versão do recibo
	 * @return String com a substituição das tags específicos
	 */
	public static String trataSubstituicoesTagsGenericas(String recibo, String orgaoRegulador, String versaoRecibo) {
		// atribui as variaveis que armazenaram as formatações de diversas data
		DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
		DateFormat dtf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		// data atual
		Date date = new Date();
		// os valores das tags são armazenados numa hashtable e substituidos
		// no recibo
		Hashtable<String, String> ht = new Hashtable<String, String>();
		// Both values use the default time zone and the clock at the moment of the call.
		ht.put("[@HOJE]", df.format(date));
		ht.put("[@HOJE_H]", dtf.format(date));
		// adicina o nome do Orgao responsável
		ht.put("[@OrgaoRegulador]", orgaoRegulador);
		// e finalmente as versões do driver e do recibo
		ht.put("[@VersaoDriver]", driverVersion);
		ht.put("[@VersaoRecibo]", versaoRecibo);
		ht.put("[@UltimoSabadoProximoMes]", df.format(obtemUltimoSabadoProximoMes()));
		return trataSubstituicoesTags(recibo, ht);
	}

	/**
	 * Função responsável pela busca do ultimo sábado do próximo mês
	 *
	 * @return o ultimo sábado do próximo mês
	 */
	private static Date obtemUltimoSabadoProximoMes() {
		// Keeps the current time of day. Adding a month clamps the day, so 31 January moves to 28
		// or 29 February, and the day is then set to the month's last day anyway.
		Calendar cal = Calendar.getInstance();

		// Avança para o mês seguinte
		cal.add(Calendar.MONTH, 1);

		// Ultimo dia do mês
		cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));

		// Recua dias até achar o último sábado
		while (cal.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY) {
			// Runs at most six times. If next month ends on Tuesday the 30th, it steps back three
			// days to Saturday the 27th.
			cal.add(Calendar.DAY_OF_MONTH, -1);
		}

		return cal.getTime();
	}

	/**
	 * Codifica o valor passado por parâmetro somando 1 a cada byte
	 *
	 * @param buffer
	 *            Valor a ser codificado
	 * @return valor codificado
	 */
	public static String encode(String buffer) {
		// Uses the platform default charset, and byte 127 wraps to -128; decode wraps it back.
		byte[] bytes = buffer.getBytes();

		for (int i = 0; i < bytes.length; i++) {
			bytes[i]++;
		}

		return new String(bytes);
	}

	/**
	 * Decodifica o valor passado por parâmetro subtraindo 1 de cada byte
	 */
	public static String decode(String buffer) {
		// Round trips work only if the shifted bytes survive conversion to String in the default
		// charset. Bytes that are invalid there are replaced, and decode cannot restore them.
		byte[] bytes = buffer.getBytes();

		for (int i = 0; i < bytes.length; i++) {
			bytes[i]--;
		}

		return new String(bytes);
	}

	/**
	 * Divide a string nas posições em que um trecho de 4 caracteres está
	 * contido no delimitador
	 *
	 * @param string
	 *            String a ser analisada
	 * @param delim
	 *            Delimitador que será usado
	 * @return Fragmentos da string
	 */
	public static String[] multiSplit(String string, String delim) {

		// For null or empty input the result is a one-element array holding that input as is,
		// which may be null.
		if ((string == null) || (string.length() == 0) || (delim == null) || (delim.length() == 0))
			return new String[] { string };

		int size = string.length();
		// size slots are enough, since there are at most size - 3 splits plus the tail.
		String[] strings = new String[size];

		int elementStart = 0;
		int next = 0;

		// Percorre apenas até onde ainda cabe um trecho de 4 caracteres
		for (int i = 0; (i <= size) && ((i + 4) <= size); i++) {

			// Procura o trecho atual dentro do delimitador
			int end = delim.indexOf(string.substring(i, i + 4));
			// The 4-character window starting at i must occur somewhere in delim. Only its first
			// character is dropped, and the next fragment starts at i + 1. For example, "abXYZWcd"
			// with delim "XYZW" gives "ab" and "YZWcd".
			if (end >= 0) {
				strings[next] = string.substring(elementStart, i);
				elementStart = i + 1;
				next++;
			}
		}

		// Quando sair do loop, avançar para o último fragmento
		if (elementStart <= size) {
			// The remainder after the last split is always added; with no split, the whole string
			// is the only element.
			strings[next] = string.substring(elementStart);
			next++;
		}

		// Pegar apenas os elementos preenchidos
		String[] arraySaida = new String[next];

		System.arraycopy(strings, 0, arraySaida, 0, next);
		return arraySaida;
	}
}
