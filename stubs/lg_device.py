#!/usr/bin/env python3
"""Sustituto (stand-in) del LG: el lector/grabador de tarjetas en el puerto serie.

Abre una pseudo-terminal, la enlaza en PATH y contesta las tramas de las clases
request/response calculando cada respuesta desde un estado en memoria (no es el LG real).

Uso:  python3 stubs/lg_device.py PATH [PIN]      (PIN en hex, por defecto "1234")
Imprime "listo" cuando el enlace existe; termina con SIGTERM o Ctrl-C y borra PATH.
"""
import hashlib
import os
import pty
import select
import signal
import struct
import sys
import time
import tty
from functools import reduce

OK = 0x9000
UMBRAL_SCR = 1000000          # centavos (10000.00)


def derive(hex_str):
    """dataLg que la API deriva del dataSw recibido."""
    return hashlib.sha256(bytes.fromhex(hex_str)).hexdigest()[:32].upper()


def le16(n):
    return struct.pack("<H", n & 0xFFFF)


def le32(n):
    return struct.pack("<i", n)


def i32(b, pos=0):
    return struct.unpack_from("<i", b, pos)[0]


def lrc(data):
    return reduce(lambda x, b: x ^ b, data, 0)


# ---------------------------------------------------------------- estado
S = {
    "lg": 0x00012345, "sam": bytes.fromhex("5A4D000000ABCDEF"),
    "wklp": os.urandom(16), "xi": os.urandom(8),
    "pin": b"", "fallos": 0, "bloqueado": False, "pin_ok": False,
    "registrado": False, "inicializado": False, "tablas": False, "turno": False,
    "saldo_lg": 0, "pos": b"\x00" * 4,
    "lote": 0, "registros": [], "cerrados": {}, "prox_lote": 1,
    "ide_full": None, "ini_sw": None, "ato_sw": None, "cto_sw": None,
}
CARD = {
    "id": bytes.fromhex("04A1B2C3D4E580"), "num": bytes.fromhex("6061268300012345"),
    "saldo": 25000, "cont": 0, "max": 200000, "novedad": True, "ultima": None,
}


def tarjeta():
    """Bloque CARD de 21 bytes."""
    return CARD["id"] + CARD["num"] + le32(CARD["saldo"]) + le16(CARD["cont"])


def coincide(data_lg, data_sw):
    return data_sw is not None and data_lg.hex().upper() == derive(data_sw)


def registrar(tipo, importe):
    """Agrega un registro de 22 bytes al lote abierto."""
    S["registros"].append(bytes([tipo]) + CARD["id"] + le32(importe) + le32(CARD["saldo"])
                          + le16(CARD["cont"]) + struct.pack("<I", int(time.time()) & 0xFFFFFFFF))


def mover(delta, tipo):
    """Mueve delta centavos a la tarjeta (y -delta al LG), sube el contador y registra."""
    anterior = CARD["saldo"]
    CARD["saldo"] += delta
    S["saldo_lg"] -= delta
    CARD["cont"] = (CARD["cont"] + 1) & 0xFFFF
    CARD["ultima"] = (delta, CARD["cont"]) if tipo == 1 else None
    registrar(tipo, abs(delta))
    return anterior


def chequeo_op(d):
    """Controles comunes de CTU, DTU y ACTU."""
    if not S["inicializado"]:
        return 0x9004
    if not S["turno"]:
        return 0x900B
    if d[:7] != CARD["id"]:
        return 0x9304
    return None


def cabecera():
    return le32(S["lg"]) + S["pos"]


# ---------------------------------------------------------------- comandos
def c_pin(d):
    if S["bloqueado"]:
        return 0x63C0, b""
    if d == S["pin"]:
        S["pin_ok"], S["fallos"] = True, 0
        return OK, b""
    S["pin_ok"] = False
    S["fallos"] += 1
    if S["fallos"] >= 3:
        S["bloqueado"] = True
        return 0x63C0, b""
    return 0x63C4, b""


def c_ide(d):
    if not S["pin_ok"]:
        return 0x9003, b""
    out = le32(S["lg"]) + S["sam"] + os.urandom(8)
    S["ide_full"] = "20" + out.hex().upper() + "9000"
    return OK, out


def c_vid(d):
    if not coincide(d, S["ide_full"]):
        return 0x9005, b""
    S["registrado"] = True
    return OK, b""


def c_ini(d):
    if not S["registrado"]:
        return 0x9003, b""
    out = cabecera() + os.urandom(8)
    S["ini_sw"] = out.hex().upper()
    return OK, out


def c_cini(d):
    if len(d) < 4 or not coincide(d[4:], S["ini_sw"]):
        return 0x9005, b""
    S["inicializado"] = True
    return OK, b""


def c_atd(d):
    if len(d) < 2:
        return 0x9005, b""
    S["tablas"] = True
    return OK, b""


def c_eto(d):
    if not S["inicializado"]:
        return 0x9004, b""
    return (OK if S["turno"] else 0x900B), b""


def c_ato(d):
    if not S["inicializado"]:
        return 0x9004, b""
    if S["turno"]:
        return 0x900D, b""
    out = cabecera() + le32(S["prox_lote"]) + os.urandom(8)
    S["ato_sw"] = out.hex().upper()
    return OK, out


def c_cato(d):
    if not coincide(d, S["ato_sw"]):
        return 0x9005, b""
    S["ato_sw"] = None            # cada dataSw sirve una sola vez
    S["turno"], S["lote"], S["registros"] = True, S["prox_lote"], []
    S["prox_lote"] += 1
    return OK, b""


def c_cto(d):
    if not S["turno"]:
        return 0x900B, b""
    out = cabecera() + le32(S["lote"]) + le16(len(S["registros"])) + os.urandom(8)
    S["cto_sw"] = out.hex().upper()
    return OK, out


def resumen(regs, tipo):
    sel = [r for r in regs if r[0] == tipo]
    return le16(len(sel)) + le32(sum(i32(r, 8) for r in sel))


def c_rcto(d):
    if not S["turno"]:
        return 0x900B, b""
    if not coincide(d, S["cto_sw"]):
        return 0x9005, b""
    S["cto_sw"] = None
    regs, lote = S["registros"], S["lote"]
    S["cerrados"][lote] = regs
    S["turno"], S["lote"], S["registros"] = False, 0, []
    out = (le32(S["saldo_lg"]) + resumen(regs, 1) + resumen(regs, 3) + resumen(regs, 2)
           + (le16(0) + le32(0)) * 4 + le32(lote))
    return OK, out


def c_cl(d):
    lotes = (sorted(S["cerrados"]) + [0, 0, 0])[:3]
    return OK, b"".join(le32(n) for n in lotes)


def c_edt(d):
    lote, k = struct.unpack("<iH", d[:6])
    if lote not in S["cerrados"] or k < 1:
        return 0x9005, b""
    regs = S["cerrados"][lote]
    if k <= len(regs):
        return OK, b"\x00" + le16(len(regs) - k) + regs[k - 1]
    del S["cerrados"][lote]       # lote exportado
    return OK, b"\x01" + le16(0)


def c_cstu(d):
    nov = 1 if d[:1] == b"\x01" and CARD["novedad"] else 0
    return OK, tarjeta() + bytes([nov])


def c_ctu(d):
    err = chequeo_op(d)
    if err:
        return err, b""
    imp = i32(d, 7)
    if imp <= 0:
        return 0x9005, b""
    cabe = max(CARD["max"] - CARD["saldo"], 0)
    if imp > cabe or imp > S["saldo_lg"]:
        code = 0xF00F if imp > cabe else 0xF00E
        return code, tarjeta() + le32(CARD["saldo"]) + le32(min(cabe, S["saldo_lg"]))
    anterior = mover(imp, 1)
    return OK, tarjeta() + le32(anterior) + le32(imp)


def c_dtu(d):
    err = chequeo_op(d)
    if err:
        return err, b""
    imp = i32(d, 7)
    if imp <= 0:
        return 0x9005, b""
    if imp > CARD["saldo"]:
        return 0xF00E, b""
    anterior = mover(-imp, 2)
    return OK, tarjeta() + le32(anterior)


def c_actu(d):
    err = chequeo_op(d)
    if err:
        return err, b""
    imp, cont = i32(d, 7), struct.unpack_from("<H", d, 11)[0]
    ult = CARD["ultima"]
    if (ult is None or imp != ult[0] or cont != ult[1] or cont != CARD["cont"]
            or imp > CARD["saldo"]):
        return 0xF013, b""
    anterior = mover(-imp, 3)
    return OK, tarjeta() + le32(anterior) + le32(imp)


def c_capp(d):
    if d[:7] != CARD["id"]:
        return 0x9304, b""
    if len(d) != 11:
        return 0x9005, b""
    CARD["saldo"] += i32(d, 7)
    CARD["cont"] = (CARD["cont"] + 1) & 0xFFFF
    CARD["novedad"] = False
    return OK, b""


def c_scr(d):
    out = cabecera() + le32(S["saldo_lg"]) + os.urandom(8)
    return (0xF00A if S["saldo_lg"] < UMBRAL_SCR else OK), out


def c_rcr(d):
    if len(d) != 4:
        return 0x9005, b""
    monto, anterior = i32(d), S["saldo_lg"]
    S["saldo_lg"] += monto
    actual = S["saldo_lg"]
    return OK, le32(anterior) + le32(actual) + cabecera() + le32(monto) + le32(actual)


COMANDOS = {
    0x10: lambda d: (OK, S["sam"] + le32(S["lg"])),              # OID
    0x11: lambda d: (OK, S["wklp"] + S["xi"]),                   # IWK
    0x12: c_pin, 0x20: c_ide, 0x21: c_vid, 0x22: c_ini, 0x23: c_cini,
    0x24: lambda d: (OK if S["tablas"] else 0xF003, b""),       # VTD
    0x25: c_atd, 0x26: c_eto, 0x27: c_ato, 0x28: c_cato, 0x29: c_cto, 0x2A: c_rcto,
    0x2B: c_cl, 0x2C: c_edt,
    0x30: lambda d: (OK, tarjeta()),                             # ET
    0x31: c_cstu, 0x32: c_ctu, 0x33: c_dtu, 0x34: c_actu, 0x35: c_capp,
    0x40: lambda d: (OK, le32(S["saldo_lg"])),                   # CSLG
    0x41: c_scr, 0x42: c_rcr,
}
SIN_POS = (0x10, 0x11, 0x12)


def atender(cmd, data):
    fn = COMANDOS.get(cmd)
    if fn is None:
        return 0x9001, b""
    if cmd not in SIN_POS:
        if len(data) < 4:
            return 0x9005, b""
        S["pos"], data = data[:4], data[4:]
    try:
        return fn(data)
    except (struct.error, IndexError, ValueError):
        return 0x9005, b""       # datos mal formados


def respuesta(cmd, sw, data):
    cuerpo = le16(1 + len(data) + 2) + bytes([cmd]) + data + bytes([sw >> 8, sw & 0xFF])
    return b"\x02" + cuerpo + bytes([lrc(cuerpo)])


def tramas(buf):
    """Saca del buffer las tramas completas: devuelve ([(cmd, data)], resto)."""
    salida = []
    while True:
        i = buf.find(b"\x02")
        if i < 0:
            return salida, b""
        buf = buf[i:]
        if len(buf) < 3:
            return salida, buf
        n = buf[1] | buf[2] << 8
        if n < 1 or n > 4096:     # LEN absurdo: basura
            buf = buf[1:]
            continue
        if len(buf) < 4 + n:
            return salida, buf
        cuerpo = buf[1:3 + n]
        if lrc(cuerpo) != buf[3 + n]:
            sys.stderr.write("LRC incorrecto, trama descartada\n")
            buf = buf[1:]         # se resincroniza en el próximo STX
            continue
        salida.append((cuerpo[2], cuerpo[3:]))
        buf = buf[4 + n:]


def escribir(fd, data):
    while data:
        data = data[os.write(fd, data):]


def main():
    if len(sys.argv) < 2:
        sys.exit("uso: python3 stubs/lg_device.py PATH [PIN]")
    path = sys.argv[1]
    S["pin"] = bytes.fromhex(sys.argv[2] if len(sys.argv) > 2 else "1234")
    master, slave = pty.openpty()
    tty.setraw(slave)             # crudo: 0x03, 0x0D, 0x11... pasan sin tocar
    nombre = os.ttyname(slave)    # slave queda abierto toda la vida del programa
    if os.path.lexists(path):
        os.remove(path)
    os.symlink(nombre, path)
    signal.signal(signal.SIGTERM, lambda *a: sys.exit(0))
    try:
        print("listo", flush=True)
        buf = b""
        while True:
            r, _, _ = select.select([master], [], [], 1.0)
            if r:
                try:
                    buf += os.read(master, 4096)
                except OSError:
                    time.sleep(0.1)
                    continue
            elif buf:                 # trama incompleta vieja: se descarta su STX
                buf = buf[1:]
            else:
                continue
            pedidos, buf = tramas(buf)
            for cmd, data in pedidos:
                sw, out = atender(cmd, data)
                sys.stderr.write("CMD %02X -> %04X\n" % (cmd, sw))
                escribir(master, respuesta(cmd, sw, out))
    except KeyboardInterrupt:
        pass
    finally:
        if os.path.islink(path) and os.readlink(path) == nombre:
            os.remove(path)
        os.close(master)
        os.close(slave)


if __name__ == "__main__":
    main()
