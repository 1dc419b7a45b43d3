/*
 * Runs external commands and waits for their exit codes, and starts the upgrade script once about
 * ten minutes after startup or on demand from SiteController.
 */
package cn.ku52.taishan.gateway.upgrade;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class UpgradeService
{
    private static final Logger log = LoggerFactory.getLogger(UpgradeService.class);

    @Value("${update.url}")
    String updateHttpUrl;

    @Value("${transfer.access_key}")
    String accessKey;

    @Autowired
    RestTemplate restTemplate;

    /**
     * Runtime.exec splits cmd on whitespace; the method blocks until the process exits and returns
     * its exit status.
     */
    public int run(String cmd) throws IOException, InterruptedException {
        Runtime rt = Runtime.getRuntime();
        Process p = rt.exec(cmd);
        return p.waitFor();
    }

    /**
     * 10*60*1000 ms is ten minutes; a fixedRate of Long.MAX_VALUE means the task never repeats.
     */
    @Scheduled(initialDelay = 10*60*1000, fixedRate = Long.MAX_VALUE)
    public synchronized void update() throws IOException, InterruptedException {
        run("upgrade.bat > download/upgrade.log");
    }
}
