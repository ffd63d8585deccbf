/*
 * Stand-in for MP2032.dll and its printer, the Bematech MP-4200 TH (model "1").
 * Not the vendor's library: the port is a file, and what the printer would print is
 * appended to it as text. Returns 1 on success, 0 on failure; any call without an open
 * port fails.
 */
#include <stdio.h>
#include <string.h>

static FILE *porta;

static int so_quebras(const char *texto)
{
    return texto[strspn(texto, "\r\n")] == '\0';
}

int IniciaPorta(const char *nome)
{
    if (porta != NULL)
        fclose(porta);
    porta = fopen(nome, "a");
    return porta != NULL;
}

int FechaPorta(void)
{
    if (porta == NULL)
        return 0;
    fclose(porta);
    porta = NULL;
    return 1;
}

int FormataTX(const char *texto, int tipoLetra, int italico, int sublinhado, int expandido, int enfatizado)
{
    (void) tipoLetra;
    if (porta == NULL || texto == NULL)
        return 0;
    if (!so_quebras(texto))
        fprintf(porta, "%s%s%s%s", italico ? "[italico]" : "", sublinhado ? "[sublinhado]" : "",
                expandido ? "[expandido]" : "", enfatizado ? "[negrito]" : "");
    fputs(texto, porta);
    fflush(porta);
    return 1;
}

int AcionaGuilhotina(int modo)
{
    if (porta == NULL)
        return 0;
    fprintf(porta, "--- corte %s ---\n", modo == 1 ? "total" : "parcial");
    fflush(porta);
    return 1;
}

int ImprimeBitmap(const char *arquivo, int modo)
{
    (void) modo;
    if (porta == NULL || arquivo == NULL)
        return 0;
    FILE *imagem = fopen(arquivo, "rb");
    if (imagem == NULL)
        return 0;
    long bytes = 0;
    while (fgetc(imagem) != EOF)
        bytes++;
    fclose(imagem);
    fprintf(porta, "[imagem %s %ld bytes]\n", arquivo, bytes);
    fflush(porta);
    return 1;
}

int ImprimeCodigoQRCODE(int nivelCorrecao, int tamanhoModulo, int tipoCodigo, int versao, int modoCodificacao,
                        const char *dados)
{
    (void) nivelCorrecao; (void) tamanhoModulo; (void) tipoCodigo; (void) versao; (void) modoCodificacao;
    if (porta == NULL || dados == NULL)
        return 0;
    fprintf(porta, "[qrcode %s]\n", dados);
    fflush(porta);
    return 1;
}
