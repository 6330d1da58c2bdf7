package ru.veldatia.tomochat

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * Даёт JS-слою высоту экранной клавиатуры. События:
 *
 *  - 'imeWillShow' / 'imeDidShow' — до / после анимации появления.
 *  - 'imeWillHide' / 'imeDidHide' — то же для скрытия.
 *  - 'inset'                      — стационарное значение высоты.
 *  - 'getInset'                   — отдаёт текущее значение.
 */
@CapacitorPlugin(name = "KeyboardInset")
class KeyboardInsetPlugin : Plugin() {
	/**
	 * Последнее прочитанное значение в CSS px. -1 = ещё ни одного insets
	 * не пришло (холодный старт) — тогда getInset вернёт 0.
	 */
	private var lastCssPx: Int = -1

	/** Вызывается при старте IME-анимации. */
	fun onImeAnimationStart(willShow: Boolean, durationMs: Int) {
		// -1 means no insets have arrived yet, so it is sent as 0.
		val event = if (willShow) "imeWillShow" else "imeWillHide"
		val data = JSObject()
		// При показе отдаём последнюю известную высоту, при скрытии — 0.
		data.put("height", if (willShow) lastCssPx.coerceAtLeast(0) else 0)
		data.put("duration", durationMs)
		notifyListeners(event, data)
	}

	/** Вызывается по окончании IME-анимации. */
	fun onImeAnimationEnd(isShowing: Boolean) {
		// The end events carry no height. The value comes from `inset` or `getInset`.
		val event = if (isShowing) "imeDidShow" else "imeDidHide"
		val data = JSObject()
		notifyListeners(event, data)
	}

	/**
	 * Стационарное обновление высоты (insetPx — в физических пикселях).
	 * Шлём только если значение реально изменилось, чтобы фронт не
	 * перестраивал layout впустую.
	 */
	fun onInsets(insetPx: Int) {
		val density = context.resources.displayMetrics.density
		// Physical pixels are turned into CSS px. For example, 840 px at density 2.625 becomes
		// 320.
		val cssPx = Math.round(insetPx / density)
		// The first call always sends, because a rounded height is never -1.
		if (cssPx == lastCssPx) return
		lastCssPx = cssPx
		val data = JSObject()
		data.put("height", cssPx)
		notifyListeners("inset", data)
	}

	@PluginMethod
	fun getInset(call: PluginCall) {
		val data = JSObject()
		data.put("height", if (lastCssPx < 0) 0 else lastCssPx)
		call.resolve(data)
	}
}
