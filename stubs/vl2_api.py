#!/usr/bin/env python3
"""Sustituto (stand-in) del servidor de la API VL2.

Atiende en 127.0.0.1 las llamadas de VL2ApiConnection (POST /{name}
con cabecera "Authorization: <TOKEN>" y cuerpo JSON; GET /version) y guarda en
memoria turnos, bloques exportados, cargas txe y novedades. No es el servidor real.

Uso:  python3 stubs/vl2_api.py PORT TOKEN [CARD:AMOUNT ...]
      cada CARD:AMOUNT (AMOUNT en pesos) es una novedad pendiente de esa tarjeta.
Imprime "listo" cuando escucha; termina con SIGTERM o Ctrl-C.
"""
import hashlib
import json
import os
import signal
import struct
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit

LIMITE_LG = 5000000           # centavos (50000.00)
TXE_MIN, TXE_MAX = 1, 5000    # pesos, inclusive
TDIF = os.path.join(os.path.dirname(os.path.abspath(__file__)), "tdif.txt")

TOKEN = ""
LOCK = threading.Lock()
turnos = {}                   # turnId -> {"estado", "fecha", "cierre"}
bloques = {}                  # turnId -> [{"block", "dataLg", "eof"}]
txes = []                     # [{"card", "amount", "balance", "reversed"}]
novedades = {}                # número de tarjeta -> [[id, centavos]]
S = {"credito": None, "contexto": 1, "nov": 1}


def derive(hex_str):
    """dataLg que la API deriva del dataSw recibido."""
    return hashlib.sha256(bytes.fromhex(hex_str)).hexdigest()[:32].upper()


def hex32(n):
    return struct.pack("<i", n).hex().upper()


def ok(**campos):
    return dict(code="0", message="", **campos)


def error(code, msg, **campos):
    return dict(code=code, message=msg, **campos)


def agregar_novedad(tarjeta, centavos):
    novedades.setdefault(tarjeta.upper(), []).append(["%04X" % S["nov"], centavos])
    S["nov"] += 1


# ---------------------------------------------------------------- llamadas
def trt(b):
    return ok(datalg=derive(b["dataSw"]))


def tilg(b):
    datalg = derive(b["dataSw"])
    S["contexto"] += 1
    return ok(datalg=datalg, idContext=S["contexto"] - 1)


def tdif(b):
    with open(TDIF) as f:
        return ok(datalgs=[l.strip() for l in f if l.strip()])


def tdt(b):
    try:
        bytes.fromhex(b["dataLg"])
    except (ValueError, TypeError):
        return error("11", "dataLg inválido.")
    bloques.setdefault(int(b["turnId"]), []).append(
        {"block": b["block"], "dataLg": b["dataLg"], "eof": b["eof"]})
    return ok()


def tatc(b):
    tid, datalg = int(b["turnId"]), derive(b["dataSw"])
    t = turnos.get(tid)
    if t and t["estado"] == "abierto":
        return error("21", "El turno ya está abierto.", reversible=False)
    turnos[tid] = {"estado": "abierto", "fecha": b["date"], "cierre": None}
    return ok(datalg=datalg, reversible=False)


def tatcr(b):
    tid, datalg = int(b["turnId"]), derive(b["dataSw"])
    t = turnos.get(tid)
    if not t or t["estado"] != "abierto" or t["fecha"] != b["date"]:
        return error("22", "No hay apertura para revertir.", reversible=False)
    t["estado"] = "revertido"
    return ok(datalg=datalg, reversible=False)


def tctc(b):
    tid, datalg = int(b["turnId"]), derive(b["dataSw"])
    t = turnos.get(tid)
    if not t or t["estado"] != "abierto":
        return error("23", "No hay un turno abierto.", reversible=False)
    t["estado"], t["cierre"] = "cerrado", b["date"]
    return ok(datalg=datalg, reversible=False)


def tctcr(b):
    tid, datalg = int(b["turnId"]), derive(b["dataSw"])
    t = turnos.get(tid)
    if not t or t["estado"] != "cerrado":
        return error("24", "No hay cierre para revertir.", reversible=False)
    t["estado"], t["cierre"] = "abierto", None
    return ok(datalg=datalg, reversible=False)


def tsc(b):
    concedido = LIMITE_LG - round(float(b["saldoLg"]) * 100)
    if concedido <= 0:
        return error("31", "El LG no tiene crédito disponible.")
    S["credito"] = concedido
    return ok(datalg=hex32(concedido))


def tscc(b):
    if S["credito"] is None:
        return error("32", "No hay carga de crédito para confirmar.")
    S["credito"] = None
    return ok()


def news(b):
    try:
        dl = bytes.fromhex(b["dataLg"])
    except (ValueError, TypeError):
        dl = b""
    if len(dl) != 27:             # redId 4 · posId 4 · rfu 4 · tarjetaId 7 · número 8
        return error("50", "Datos de la tarjeta inválidos.")
    pend = novedades.get(dl[-8:].hex().upper(), [])
    if not pend:
        return error("0", "La tarjeta no tiene novedades.", car=0x6A88, newsQuantity=0,
                     cryptos=[], more=False)
    lista = [[i, hex32(c)] for i, c in pend[:3]]
    return ok(car=0x9000, newsQuantity=len(lista), cryptos=lista, more=len(pend) > 3,
              datalg=derive(b["dataLg"]))


def newsr(b):
    try:
        dl = bytes.fromhex(b["dataLg"])
    except (ValueError, TypeError):
        dl = b""
    if len(dl) < 16 or len(dl) != 16 + 4 * dl[15]:
        return error("51", "Datos de novedades inválidos.")
    aplicadas = set()
    for p in range(16, len(dl), 4):
        if struct.unpack_from("<H", dl, p + 2)[0] == 0x9000:
            aplicadas.add(dl[p:p + 2].hex().upper())
    for tarjeta in novedades:
        novedades[tarjeta] = [n for n in novedades[tarjeta] if n[0] not in aplicadas]
    return ok()


def txe(b):
    params = b["params"]
    if b.get("validate"):
        try:
            monto = float(params["amount"])
        except (ValueError, TypeError):
            monto = 0
        if not TXE_MIN <= monto <= TXE_MAX:
            return error("41", "Importe fuera del rango permitido (1 a 5000).")
        return ok()
    txes.append({"card": params["card"], "amount": params["amount"],
                 "balance": params.get("balance"), "reversed": False})
    return ok()


def txe_reverse(b):
    for r in reversed(txes):
        if r["card"] == b["card"] and not r["reversed"]:
            r["reversed"] = True
            return ok()
    return error("42", "No hay carga para anular.")


LLAMADAS = {
    "sube/trt": trt, "sube/tilg": tilg, "sube/tdif": tdif, "sube/tdt": tdt,
    "sube/tatc": tatc, "sube/tatcr": tatcr, "sube/tctc": tctc, "sube/tctcr": tctcr,
    "sube/tsc": tsc, "sube/tscc": tscc, "sube/news": news, "sube/newsr": newsr,
    "txe": txe, "txe/reverse": txe_reverse,
}


class Manejador(BaseHTTPRequestHandler):
    def responder(self, status, cuerpo):
        data = json.dumps(cuerpo, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)
        sys.stderr.write("%s %s -> %d %s\n" % (self.command, self.path, status, cuerpo["code"]))

    def do_GET(self):
        if urlsplit(self.path).path == "/version":
            self.responder(200, {"code": "0", "message": "", "version": "1.0"})
        else:
            self.responder(404, error("404", "Recurso inexistente."))

    def do_POST(self):
        crudo = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        fn = LLAMADAS.get(urlsplit(self.path).path.strip("/"))
        if fn is None:
            return self.responder(404, error("404", "Recurso inexistente."))
        if self.headers.get("Authorization") != TOKEN:
            return self.responder(401, error("401", "Token inválido."))
        try:
            cuerpo = json.loads(crudo or b"{}")
            if not isinstance(cuerpo, dict):
                raise TypeError("el cuerpo no es un objeto JSON")
            with LOCK:
                res = fn(cuerpo)
        except (ValueError, KeyError, TypeError) as e:
            return self.responder(400, error("400", "Solicitud inválida: %s" % e))
        self.responder(200, res)

    def log_message(self, *args):
        pass


def main():
    global TOKEN
    if len(sys.argv) < 3:
        sys.exit("uso: python3 stubs/vl2_api.py PORT TOKEN [CARD:AMOUNT ...]")
    port, TOKEN = int(sys.argv[1]), sys.argv[2]
    for arg in sys.argv[3:]:
        tarjeta, monto = arg.rsplit(":", 1)
        agregar_novedad(tarjeta, round(float(monto) * 100))
    server = ThreadingHTTPServer(("127.0.0.1", port), Manejador)
    signal.signal(signal.SIGTERM, lambda *a: sys.exit(0))
    print("listo", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
