-- Creates what is missing and leaves what exists as it is.
CREATE TABLE IF NOT EXISTS ClasseExportacao (
    nomeClasse VARCHAR(100) PRIMARY KEY,
    indicadorExportacao VARCHAR(1),
    situacao VARCHAR(20),
    registrosLidos INT,
    valor VARCHAR(50),
    informacoes VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS UnidadeGestora (
    codigoUG VARCHAR(20) PRIMARY KEY,
    anoReferencia SMALLINT,
    mesReferencia SMALLINT
);
CREATE TABLE IF NOT EXISTS Empresa (
    id BIGINT PRIMARY KEY,
    cnpj VARCHAR(14),
    nome VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS ItemLancamentoContabil (
    id BIGINT PRIMARY KEY,
    anoReferencia SMALLINT,
    mesReferencia SMALLINT,
    valor DECIMAL(18, 2)
);
CREATE TABLE IF NOT EXISTS MovimentoCredorDevedor (
    id BIGINT PRIMARY KEY,
    anoReferencia SMALLINT,
    mesReferencia SMALLINT,
    valor DECIMAL(18, 2)
);
CREATE VIEW IF NOT EXISTS EmpresaView AS SELECT id, cnpj, nome FROM Empresa;
CREATE VIEW IF NOT EXISTS ItemLancamentoContabilView AS
    SELECT id, anoReferencia, mesReferencia, valor FROM ItemLancamentoContabil;
INSERT INTO ClasseExportacao (nomeClasse, indicadorExportacao)
    SELECT nome, 'S' FROM (VALUES ('EmpresaView'), ('ItemLancamentoContabil'), ('MovimentoCredorDevedor')) AS c(nome)
    WHERE nome NOT IN (SELECT nomeClasse FROM ClasseExportacao);
