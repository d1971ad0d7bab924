/*
 * Builds a self-contained HTML page that starts a Web Worker from a Blob. The Blob holds the four
 * supplied scripts followed by a message-handling script, and the page relays the worker's
 * messages to a host object named QSSHost. Each page gets a fresh 36-character hex nonce, placed
 * both in the Content-Security-Policy and on its single inline script. The combined worker source
 * is embedded through quoteJsonString.
 */
package app;

import java.security.SecureRandom;

/**
 * 构建 Web Worker 离线计算页面及其内嵌脚本。
 */
public abstract class WorkerHtmlBuilder {
    /**
     * Each request carries an id, a method and args. The worker first posts started, then either
     * the result as a JSON string with elapsed milliseconds or an error message, both tagged with
     * the id. Only six method names are accepted. settleMany takes 1 to 64 requests, each with
     * three args whose third selects one of 1 to 64 settings by index. parse results also get
     * repair candidates, targets and explanations. The page revokes the Blob URL once the worker
     * reports ready, and on any load, transport or send failure it terminates the worker.
     */
    public static String buildWorkerPage(String engine, String parser, String diagnostics, String rules) {
        // 每次生成随机十六进制 nonce，同时用于 CSP 与 script 标签。
        byte[] nonceBytes = new byte[18];
        // 18 random bytes hex-encode to 36 characters, two per byte.
        new SecureRandom().nextBytes(nonceBytes);
        StringBuilder nonceBuilder = new StringBuilder(36);
        for (int index = 0; index < 18; index++) {
            byte value = nonceBytes[index];
            // High nibble first; for example byte 0xA7 gives "a7".
            nonceBuilder.append("0123456789abcdef".charAt((value & 0xff) >>> 4));
            nonceBuilder.append("0123456789abcdef".charAt(value & 0xf));
        }
        String nonce = nonceBuilder.toString();
        // Worker 内的消息处理脚本。
        String worker = "self.onmessage=function(event){var q=event.data;try{"
                + "var start=performance.now();self.postMessage({id:q.id,started:true});"
                + "if(!['parse','settle','settleMany','defaultReplacements','defaultZodiacMappings','deriveSourceGroups'].includes(q.method))throw new Error('识别接口无效');"
                + "var result;if(q.method==='settleMany'){var packet=q.args[0],batch=packet&&packet.requests,settings=packet&&packet.settings;"
                + "if(!Array.isArray(batch)||batch.length<1||batch.length>64||!Array.isArray(settings)||settings.length<1||settings.length>64)throw new Error('兑奖批次无效');"
                + "result=batch.map(function(args){if(!Array.isArray(args)||args.length!==3||!Number.isInteger(args[2])||args[2]<0||args[2]>=settings.length)throw new Error('兑奖参数无效');return QSParser.settle(args[0],args[1],settings[args[2]]);});}else{var owner=q.method==='deriveSourceGroups'?QSSRules:QSParser;var fn=owner[q.method];if(typeof fn!=='function')throw new Error('识别接口尚未加载');result=fn.apply(owner,q.args);}"
                + "if(q.method==='parse'){var text=String(q.args[0]);result.repairCandidates=QSSRepair.candidates(text,result);result.repairTargets=result.repairTargets||QSSRepair.targets(text,result);result.repairExplanations=QSSRepair.explanations(text,result);}"
                + "self.postMessage({id:q.id,result:JSON.stringify(result),elapsedMs:performance.now()-start});"
                + "}catch(e){self.postMessage({id:q.id,error:String(e&&e.message||e)});}};"
                + "self.postMessage({ready:true});";
        // 页面脚本：用 Blob 创建 Worker，并把就绪、开始、结果与失败转交给 QSSHost。
        String workerFactory = "(function(){var worker=null,url=null;"
                + "function release(){if(url){URL.revokeObjectURL(url);url=null;}}"
                + "function failed(message){release();if(worker){worker.terminate();worker=null;}QSSHost.failed(message);}"
                + "try{url=URL.createObjectURL(new Blob([" + quoteJsonString(
                engine + "\n;\n" + parser + "\n;\n" + diagnostics + "\n;\n"
                        + rules + "\n;\n" + worker
                ) + "],{type:'text/javascript'}));"
                + "worker=new Worker(url);"
                + "worker.onmessage=function(event){var r=event.data;if(r.ready){release();QSSHost.ready();}"
                + "else if(r.started)QSSHost.started(String(r.id));"
                + "else QSSHost.result(String(r.id),r.error?'':r.result,r.error||'',String(r.elapsedMs||0));};"
                + "worker.onerror=function(){failed('本地识别组件加载失败，请重新识别');};"
                + "worker.onmessageerror=function(){failed('本地识别结果传输失败，请重新识别');};"
                + "window.qssSend=function(request){try{worker.postMessage(request);return true;}catch(e){failed('本地识别请求传输失败，请重新识别');return false;}};"
                + "}catch(e){failed('本地识别组件启动失败，请检查系统 WebView');}})();";
        // The page has no external references, so default-src 'none' blocks nothing it needs. The
        // joined scripts are separated by newline, semicolon, newline so that one script lacking a
        // trailing semicolon cannot run into the next.
        return "<!doctype html><html><head><meta charset=\"utf-8\"><meta http-equiv=\"Content-Security-Policy\" "
                // script-src 只放行带本次 nonce 的内联脚本；Worker 仅允许 blob:，其余来源均禁止。
                + "content=\"default-src 'none'; script-src 'nonce-" + nonce
                + "'; worker-src blob:; child-src blob:; connect-src 'none'; base-uri 'none'; form-action 'none'; object-src 'none'; frame-src 'none'\"></head><body><script nonce=\"" + nonce + "\">"
                + workerFactory + "</script></body></html>";
    }

    /** 将脚本文本作为 JS 字符串内容转义，并阻断其外层 script 标签提前关闭。 */
    public static String escapeScriptText(String script) {
        // Replacing '<' keeps a "</script" sequence from closing the enclosing tag early. U+2028
        // and U+2029 are escaped because older JavaScript treats them as line terminators inside
        // string literals.
        return script.replace("<", "\\u003c")
                .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
    }

    /** 将文本编码为带双引号的 JS 字符串字面量。 */
    private static String quoteJsonString(String value) {
        // Capacity assumes few escapes; the builder grows when more are needed.
        StringBuilder result = new StringBuilder(value.length() + 2);
        result.append('"');
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            // Quotes and backslashes only need a backslash in front of them.
            if (character == '"' || character == '\\') {
                result.append('\\').append(character);
            } else if (character < 0x20 || character == '<' || character == '\u2028'
                    || character == '\u2029' || Character.isSurrogate(character)) {
                // 控制字符、'<'、行/段分隔符与代理单元以四位十六进制 Unicode 转义输出。
                result.append("\\u");
                for (int shift = 12; shift >= 0; shift -= 4) {
                    result.append("0123456789abcdef".charAt((character >> shift) & 0xf));
                }
            } else {
                result.append(character);
            }
        }
        return result.append('"').toString();
    }
}
