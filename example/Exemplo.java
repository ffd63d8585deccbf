/*
 * Prints one boarding ticket and one insurance voucher through an Impressao built from two
 * command-line folders, then writes each boolean result to standard output. The port, company
 * code, regulator and company name are set on the object before the two print calls, which read
 * them.
 */
import com.w2i.driver.printer.Impressao;
import com.w2i.driver.printer.Retorno_BE_ECF;
import java.util.Calendar;

/**
 * Exemplo de chamador: imprime um bilhete de embarque e um voucher de seguro.
 * Argumentos: pasta das DLLs, pasta do ReciboParam.info e porta ("<porta>;<modelo>").
 */
public class Exemplo {
    public static void main(String[] args) throws Exception {
        Impressao impressao = new Impressao(args[0], args[1]);
        // The third argument may carry ";" and a model after the port name. The model selects the
        // device driver used for printing.
        impressao.porta = args[2];
        impressao.codigoEmpresa = "10";
        impressao.orgaoRegulador = 1;
        impressao.NomeEmpresa = "Viacao Exemplo";

        Calendar nascimento = Calendar.getInstance();
        nascimento.set(1985, Calendar.MARCH, 12);
        Calendar viagem = Calendar.getInstance();
        // The travel moment is the current time moved one day ahead.
        viagem.add(Calendar.DAY_OF_MONTH, 1);
        // The clone lets the coverage end move six hours past the travel time without moving
        // viagem itself.
        Calendar fimVigencia = (Calendar) viagem.clone();
        fimVigencia.add(Calendar.HOUR_OF_DAY, 6);

        // The empty string is the RG argument. The string "1" is the regulator passed to the
        // ticket, separate from the orgaoRegulador field that picks the recibo section.
        boolean bilhete = impressao.PrintBilheteEmbarque("123", "7", "1", "10", "SPO", "SAO PAULO", "SAN", "SANTOS",
                "0101", "SAO PAULO - SANTOS", "Joao Souza", "123.456.789-00", nascimento, "", viagem,
                "000456", "000789", 35.9, "72", 0, "CONV");
        System.out.println("PrintBilheteEmbarque: " + bilhete);

        boolean voucher = impressao.printApp5Voucher("Joao Souza", "123.456.789-00", nascimento, "", "M",
                "13 5555-0000", viagem, "000456", 2.5, viagem, fimVigencia, "Estipulante Exemplo",
                "12.345.678/0001-90", "Rua das Flores, 10", "CERT-1", "A", "SAO PAULO - SANTOS", "SEG-1", 0, "1234");
        System.out.println("printApp5Voucher: " + voucher);
    }
}
