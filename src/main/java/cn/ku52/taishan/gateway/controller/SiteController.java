/*
 * Serves a home view and POST endpoints that fetch or directly store tenant credentials, restart
 * four Windows services, or start an upgrade. Each POST endpoint works only when the request's
 * remote address is one of the loopback forms checked. Direct key storage repeats
 * GatewayApplication.saveToFile's rewrite of ./config/application-tenant.properties. Restart and
 * upgrade hand their work to UpgradeService on a new thread, so the HTTP reply returns before the
 * commands finish.
 */
package cn.ku52.taishan.gateway.controller;

import cn.ku52.taishan.gateway.GatewayApplication;
import cn.ku52.taishan.gateway.upgrade.UpgradeService;
import cn.ku52.taishan.gateway.util.JsonResult;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class SiteController {
    @Autowired
    UpgradeService upgradeService;

    /**
     * Returns a view name for the view resolver, not a response body.
     */
    @GetMapping(value = "/")
    public String home(){
        return "home";
    }

    private void checkLocal(String addr){
        if(!"127.0.0.1".equals(addr)&&!"localhost".equals(addr)&&!"0:0:0:0:0:0:0:1".equals(addr)) {
            throw new RuntimeException("您无权操作");
        }
    }

    @PostMapping("/save")
    @ResponseBody
    public JsonResult saveConfig(String username,String password,HttpServletRequest request) throws IOException {
        checkLocal(request.getRemoteAddr());
        // Uses the same remote fetch and file write as the console install path; an IOException
        // from the request or the JSON parse propagates out of the handler.
        boolean res = GatewayApplication.getSecret(username,password);
        if(res){
            // A default JsonResult stands for success; only the failure case sets code ERROR.
            return new JsonResult<>();
        }
        JsonResult jsonResult = new JsonResult<>();
        jsonResult.setCode("ERROR");
        jsonResult.setMessage("操作失败");
        return jsonResult;
    }

    @PostMapping("/saveKey")
    @ResponseBody
    public JsonResult save(String key,String secret,HttpServletRequest request) throws IOException {
        String addr = request.getRemoteAddr();
        checkLocal(addr);
        // Same rewrite as GatewayApplication.saveToFile: other lines survive trimmed, old key and
        // secret lines are dropped, and the new pair is appended.
        String filename ="./config/application-tenant.properties";
        File file =new File(filename);
        String result = "";
        if(file.exists()) {
            FileReader fr = new FileReader(filename);
            BufferedReader bf = new BufferedReader(fr);
            String str;
            while ((str = bf.readLine()) != null) {
                str = str.trim();
                if(str.startsWith("transfer.access_key=")){
                    continue;
                }
                if(str.startsWith("transfer.access_secret=")){
                    continue;
                }
                result +=str+"\r\n";
            }
            bf.close();
            fr.close();
        }
        result += "transfer.access_key="+key+"\r\n";
        result += "transfer.access_secret="+secret+"\r\n";
        BufferedWriter out = new BufferedWriter(new FileWriter(filename));
        out.write(result);
        out.close();
        return new JsonResult<>();
    }

    @PostMapping("/restart")
    @ResponseBody
    public JsonResult restart(HttpServletRequest request) {
        String addr = request.getRemoteAddr();
        System.out.println(addr);
        checkLocal(addr);
        // All four stops run before any start, and each run waits for its net command to exit, so
        // the services come back in the listed order. A command's exit code is ignored and the
        // sequence continues.
        new Thread(()->{
            try {
                upgradeService.run("net stop KushuBasic");
                upgradeService.run("net stop KushuSchedule");
                upgradeService.run("net stop KushuTransfer");
                upgradeService.run("net stop KushuFinance");

                upgradeService.run("net start KushuBasic");
                upgradeService.run("net start KushuSchedule");
                upgradeService.run("net start KushuTransfer");
                upgradeService.run("net start KushuFinance");
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }).start();
        // Success here only means the thread was started; the restart outcome is never reported.
        return new JsonResult<>();
    }

    @PostMapping(value="/upgrade")
    @ResponseBody
    public JsonResult upgrade(HttpServletRequest request) {
        checkLocal(request.getRemoteAddr());
        new Thread(()->{
            try {
                // update is synchronized, so this call waits while a scheduled upgrade is still
                // running.
                upgradeService.update();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }).start();
        return new JsonResult<>();
    }
}
