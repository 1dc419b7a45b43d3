/*
 * Starts a Zuul proxy gateway with scheduling and a Nacos-refreshed property source. When the
 * first argument is install, it instead runs a setup batch script and then prompts on the console
 * for an account to obtain tenant credentials. The credential path runs from saveSecret, which
 * loops on the prompts, to getSecret, which posts the account to a remote endpoint and parses the
 * JSON reply, and then to saveToFile, which rewrites the tenant properties file. SiteController
 * reuses getSecret for its web form, and UpgradeService injects the same load-balanced
 * RestTemplate bean.
 */
package cn.ku52.taishan.gateway;

import cn.hutool.http.HttpUtil;

import com.alibaba.nacos.api.config.annotation.NacosValue;
import com.alibaba.nacos.spring.context.annotation.config.NacosPropertySource;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Console;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.client.loadbalancer.LoadBalanced;
import org.springframework.cloud.netflix.zuul.EnableZuulProxy;
import org.springframework.context.annotation.Bean;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@EnableZuulProxy
@RestController
@EnableScheduling
@SpringBootApplication
@NacosPropertySource(dataId = "gateway.properties", autoRefreshed = true)
public class GatewayApplication {
    public final static String VERSION = "1.0.4";

    /**
     * Bound from the Nacos property source, with a default of 1 when the key is absent;
     * autoRefreshed updates the field when the remote config changes.
     */
    @NacosValue(value = "${foo:1}", autoRefreshed = true)
    private String foo;

    @Autowired
    RestTemplate restTemplate;

    public static void main(String[] args) throws IOException, InterruptedException {
        // The install branch never starts Spring: it runs setup.bat, echoes the script's standard
        // output, asks for credentials and then returns.
        if(args.length>0&&"install".equals(args[0])){
            String cmd ="setup.bat taishansummer";
            Runtime rt = Runtime.getRuntime();
            Process p = rt.exec(cmd);
            try {
                InputStream fis = p.getInputStream();
                InputStreamReader isr = new InputStreamReader(fis);
                BufferedReader br = new BufferedReader(isr);
                String line = null;
                // readLine returns null only once the child closes its output, so prompting starts
                // only after the script has finished writing.
                while((line = br.readLine()) != null){
                    System.out.println(line);
                }
                saveSecret();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return;
        }
        // Set before SpringApplication.run so the property is already visible while the context
        // starts up.
        System.setProperty("csp.sentinel.app.type", "1");
        SpringApplication.run(GatewayApplication.class, args);
    }

    /**
     * Repeats the prompt until getSecret reports success; any failure other than exhausted input
     * is printed, and the loop asks again. Console is used when present so the password is read
     * without echo; otherwise Scanner.next reads whitespace-separated tokens, so a value
     * containing a space is split across the two prompts.
     */
    public static void saveSecret(){
        Console console = System.console(); //读取控制台输入的用户名和密码
        Scanner scan = new Scanner(System.in);
        while(true){
            try{
                String username;
                String password;
                if (console != null) {
                    username = console.readLine("Enter account: ");
                    password = String.valueOf(console.readPassword("Enter password: "));
                }else{
                    System.out.print("Enter account: ");
                    username = scan.next();
                    System.out.print("Enter password: ");
                    password = scan.next();
                }
                if(getSecret(username,password)){
                    System.out.println("操作成功");
                    return;
                }
            }catch (NoSuchElementException e){
                throw e;
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts the username and password as form parameters to the secret.url system property, or to
     * its built-in default, and expects JSON with status and data fields. On success it hands
     * data.access_key and data.access_secret to saveToFile. When status is anything but true, it
     * prints the raw reply and returns false; a missing status or data key throws
     * NullPointerException.
     */
    public static boolean getSecret(String username,String password) throws IOException {
        String url =System.getProperty("secret.url", "https://www.vendor.example/app.php/front-api/token/secret");
        HashMap<String, Object> params = new HashMap<>();
        params.put("username",username);
        params.put("password",String.valueOf(password));
        String jsonStr = HttpUtil.post(url, params);
        ObjectMapper mapper = new ObjectMapper();
        Map map = mapper.readValue(jsonStr,Map.class);
        // toString lets both a JSON boolean true and the string "true" pass.
        if(!"true".equals(map.get("status").toString())){
            System.out.println(jsonStr);
            return false;
        }
        map = (Map)map.get("data");
        saveToFile((String) map.get("access_key"),(String) map.get("access_secret"));
        return true;
    }

    /**
     * Rewrites the whole file. Every existing line is kept trimmed, old transfer.access_key and
     * transfer.access_secret lines are dropped, and the new pair is appended with CRLF endings.
     * For example, a file holding server.port=8080 and an old key line becomes server.port=8080
     * followed by the two new lines. The config directory must already exist, because FileWriter
     * does not create it.
     */
    public static void saveToFile(String key,String secret) throws IOException {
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
    }

    @Bean
    @LoadBalanced
    public RestTemplate restTemplate(){
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        factory.setReadTimeout(5000);//单位为ms
        factory.setConnectTimeout(5000);//单位为ms
        return new RestTemplate(factory);
    }

    @GetMapping(value = "/taishan/version")
    public Map<String,String> version(){
        Map<String,String> map = new LinkedHashMap<>();
        map.put("name","gateway");
        map.put("version",VERSION);
        // The hostname is null when HOSTNAME is unset; LinkedHashMap keeps the JSON keys in the
        // order name, version, hostname.
        map.put("hostname",System.getenv("HOSTNAME"));
        return map;
    }
}
