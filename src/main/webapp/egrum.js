//egrum.js configuration start
//egrum.js configuration end
/* egrum.js: the RUM collector's browser script. The page sets window["egrum-srn"] to its site id
 * and includes this script from the collector; once the page has loaded, one page beacon built
 * from Navigation Timing goes to RumDataReceiver beside this script. */
window["egrum-debug-nav"]=false;
window["egrum-debug-rsrc"]=false;
(function () {
	var src = document.currentScript ? document.currentScript.src : "";
	var collector = src.replace(/egrum\.js.*$/, "RumDataReceiver");
	function id() {
		return Date.now().toString(36) + Math.random().toString(36).slice(2);
	}
	function send() {
		var t = performance.timing;
		if (!t || !window["egrum-srn"]) {
			return;
		}
		var prm = {
			plt: t.loadEventStart - t.navigationStart,
			fbt: t.responseStart - t.navigationStart,
			sct: t.connectEnd - t.connectStart,
			rat: t.responseStart - t.requestStart,
			fet: t.loadEventStart - t.responseEnd,
			drt: t.domContentLoadedEventStart - t.navigationStart,
			ddt: t.responseEnd - t.responseStart,
			dpt: t.domComplete - t.domLoading,
			prt: t.loadEventStart - t.domContentLoadedEventStart,
			dlt: t.domainLookupEnd - t.domainLookupStart,
			tct: t.connectEnd - t.connectStart,
			ssl: t.secureConnectionStart > 0 ? t.connectEnd - t.secureConnectionStart : 0,
			rdir: t.redirectEnd - t.redirectStart,
			appc: t.domainLookupStart - t.fetchStart
		};
		var pairs = [];
		for (var name in prm) {
			pairs.push(name + ":" + Math.max(0, prm[name]));
		}
		var ua = navigator.userAgent;
		var sid = sessionStorage.getItem("egrum-sid") || id();
		sessionStorage.setItem("egrum-sid", sid);
		var beacon = {
			srn: window["egrum-srn"], sid: sid, url: location.href, prm: pairs.join(","),
			bdt: (ua.match(/(Edg|Firefox|Chrome|Safari)\/(\d+)/) || ["", "Other", ""]).slice(1).join(" "),
			dvdt: /Tablet|iPad/.test(ua) ? "Tablets" : (/Mobi/.test(ua) ? "Mobile Phone" : "Desktop"),
			agt: ua, rgd: id()
		};
		var xhr = new XMLHttpRequest();
		xhr.open("POST", collector, true);
		xhr.setRequestHeader("Content-Type", "text/plain");
		xhr.send(JSON.stringify(beacon));
	}
	window.addEventListener("load", function () {
		setTimeout(send, 0);
	});
})();
