/*
 * Stand-in for ESC_SDK.dll and its printer, the Elgin i9 (model "3").
 * Not the vendor's library: PrinterCreatorS hands out a handle, the port opened through it
 * is a file, and what the printer would print is appended to it as text. Returns 0 on
 * success and a negative code on failure; any call without an open port fails.
 */
#include <stdio.h>
#include <string.h>

#define MAX_IMPRESSORAS 8

typedef struct {
    int em_uso;
    int fonte;
    FILE *porta;
} Impressora;

static Impressora impressoras[MAX_IMPRESSORAS];

/* The printer behind the handle, when it has an open port; NULL otherwise */
static Impressora *aberta(void *h)
{
    Impressora *p = h;
    if (p == NULL || !p->em_uso || p->porta == NULL)
        return NULL;
    return p;
}

static int so_quebras(const char *texto)
{
    return texto[strspn(texto, "\r\n")] == '\0';
}

void *PrinterCreatorS(const char *modelo)
{
    (void) modelo;
    for (int i = 0; i < MAX_IMPRESSORAS; i++) {
        if (!impressoras[i].em_uso) {
            memset(&impressoras[i], 0, sizeof(Impressora));
            impressoras[i].em_uso = 1;
            return &impressoras[i];
        }
    }
    return NULL;
}

int PrinterDestroy(void *h)
{
    Impressora *p = h;
    if (p == NULL || !p->em_uso)
        return -1;
    if (p->porta != NULL)
        fclose(p->porta);
    memset(p, 0, sizeof(Impressora));
    return 0;
}

int PortOpen(void *h, const char *tipo)
{
    Impressora *p = h;
    char nome[4096];
    if (p == NULL || !p->em_uso || tipo == NULL || p->porta != NULL)
        return -1;
    size_t n = strcspn(tipo, ",");
    if (n >= sizeof(nome))
        return -1;
    memcpy(nome, tipo, n);
    nome[n] = '\0';
    p->porta = fopen(nome, "a");
    return p->porta != NULL ? 0 : -1;
}

int PortClose(void *h)
{
    Impressora *p = aberta(h);
    if (p == NULL)
        return -1;
    fclose(p->porta);
    p->porta = NULL;
    return 0;
}

int PrinterInitialize(void *h)
{
    return aberta(h) != NULL ? 0 : -1;
}

int SetTextFont(void *h, int fonte)
{
    Impressora *p = aberta(h);
    if (p == NULL)
        return -1;
    p->fonte = fonte;
    return 0;
}

int PrintText(void *h, const char *dados, int alinhamento, int atributo, int tamanho)
{
    (void) alinhamento;
    Impressora *p = aberta(h);
    if (p == NULL || dados == NULL)
        return -1;
    if ((atributo != 0 || tamanho != 0) && !so_quebras(dados)) {
        fprintf(p->porta, "[atributo=%d tamanho=%d", atributo, tamanho);
        if (p->fonte != 0)
            fprintf(p->porta, " fonte=%d", p->fonte);
        fputs("]", p->porta);
    }
    fputs(dados, p->porta);
    fflush(p->porta);
    return 0;
}

int CutPaper(void *h, int modo, int avanco)
{
    (void) modo; (void) avanco;
    Impressora *p = aberta(h);
    if (p == NULL)
        return -1;
    fputs("--- corte ---\n", p->porta);
    fflush(p->porta);
    return 0;
}

int DirectIO(void *h, const unsigned char *escrita, int numEscrita, unsigned char *leitura, int numLeitura,
             int *lidos)
{
    (void) leitura; (void) numLeitura;
    Impressora *p = aberta(h);
    if (p == NULL || (escrita == NULL && numEscrita > 0))
        return -1;
    if (numEscrita > 0)
        fwrite(escrita, 1, (size_t) numEscrita, p->porta);
    fflush(p->porta);
    if (lidos != NULL)
        *lidos = 0;
    return 0;
}

int PrintBarCode(void *h, int tipo, const char *dados, int largura, int altura, int alinhamento, int posicaoHri)
{
    (void) largura; (void) altura; (void) alinhamento; (void) posicaoHri;
    Impressora *p = aberta(h);
    if (p == NULL || dados == NULL)
        return -1;
    fprintf(p->porta, "[codigo de barras %d %s]\n", tipo, dados);
    fflush(p->porta);
    return 0;
}

int PrintSymbol(void *h, int tipo, const char *dados, int nivelErro, int largura, int altura, int alinhamento)
{
    (void) tipo; (void) nivelErro; (void) largura; (void) altura; (void) alinhamento;
    Impressora *p = aberta(h);
    if (p == NULL || dados == NULL)
        return -1;
    fprintf(p->porta, "[qrcode %s]\n", dados);
    fflush(p->porta);
    return 0;
}

int FeedLine(void *h, int linhas)
{
    Impressora *p = aberta(h);
    if (p == NULL)
        return -1;
    for (int i = 0; i < linhas; i++)
        fputc('\n', p->porta);
    fflush(p->porta);
    return 0;
}

int PrintImage(void *h, const char *arquivo, int modoEscala)
{
    (void) modoEscala;
    Impressora *p = aberta(h);
    if (p == NULL || arquivo == NULL)
        return -1;
    FILE *imagem = fopen(arquivo, "rb");
    if (imagem == NULL)
        return -1;
    long bytes = 0;
    while (fgetc(imagem) != EOF)
        bytes++;
    fclose(imagem);
    fprintf(p->porta, "[imagem %s %ld bytes]\n", arquivo, bytes);
    fflush(p->porta);
    return 0;
}
