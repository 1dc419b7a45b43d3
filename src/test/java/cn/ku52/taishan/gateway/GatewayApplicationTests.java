package cn.ku52.taishan.gateway;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.RequestPostProcessor;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

@SpringBootTest
@AutoConfigureMockMvc
class GatewayApplicationTests {
    /**
     * Relative to the working directory, as are net.log and download/upgrade.log below; the
     * assertions expect the gateway to write this file with CRLF line endings.
     */
    static final Path TENANT = Paths.get("config/application-tenant.properties");
    /**
     * The folder of this file is what the Nacos stub serves, so data id gateway.properties maps to
     * this file.
     */
    static final Path NACOS = Paths.get("target/nacos-test/gateway.properties");
    /**
     * Makes a request look like it comes from another machine, which every guarded handler is
     * expected to refuse.
     */
    static final RequestPostProcessor REMOTE = request -> {
        request.setRemoteAddr("10.0.0.2");
        return request;
    };
    static Process tokenServer;
    static Process nacosServer;

    @Autowired
    MockMvc mvc;

    @Autowired
    GatewayApplication gateway;

    static {
        // A static initializer cannot throw checked exceptions, so a failure is wrapped and the
        // class fails to initialize; the file is written before the stub starts so it can be
        // served at once.
        try {
            writeNacos("1");
            tokenServer = stub(8849, "stubs/TokenServer.java");
            nacosServer = stub(8848, "stubs/NacosServer.java", NACOS.getParent().toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void writeNacos(String foo) throws Exception {
        Files.createDirectories(NACOS.getParent());
        Files.write(NACOS, Arrays.asList("foo=" + foo, "zuul.routes.backend.path=/backend/**",
                "zuul.routes.backend.url=http://127.0.0.1:8848/nacos/v1/cs"));
    }

    /**
     * Runs java with the given source file and arguments, sharing this console through inheritIO,
     * and returns once a socket to the port connects, or fails after await's 60 seconds.
     */
    static Process stub(int port, String... args) throws Exception {
        ProcessBuilder builder = new ProcessBuilder("java").inheritIO();
        builder.command().addAll(Arrays.asList(args));
        Process process = builder.start();
        await(() -> {
            new Socket("127.0.0.1", port).close();
            return true;
        });
        return process;
    }

    /**
     * Retries every 100 ms, treating an exception from the condition like false; once 60000 ms
     * have passed the assertion fails, so a condition that is never true gives up after about 600
     * tries.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        for (long deadline = System.currentTimeMillis() + 60000; ; Thread.sleep(100)) {
            try {
                if (condition.call()) {
                    return;
                }
            } catch (Exception e) {
                // not yet
            }
            assertThat(System.currentTimeMillis()).as("waited too long").isLessThan(deadline);
        }
    }

    @AfterAll
    static void stopStubs() {
        tokenServer.destroy();
        nacosServer.destroy();
    }

    String tenant() throws Exception {
        return new String(Files.readAllBytes(TENANT), "UTF-8");
    }

    @Test
    void version() throws Exception {
        mvc.perform(get("/taishan/version"))
                .andExpect(jsonPath("$.name").value("gateway"))
                .andExpect(jsonPath("$.version").value("1.0.4"));
    }

    @Test
    void homePagePostsToTheHandlers() throws Exception {
        assertThat(mvc.perform(get("/")).andReturn().getResponse().getContentAsString())
                .contains("action=\"/save\"", "action=\"/saveKey\"", "action=\"/restart\"", "action=\"/upgrade\"");
    }

    @Test
    void saveFetchesCredentialsAndKeepsOtherLines() throws Exception {
        Files.createDirectories(TENANT.getParent());
        // Seeds an extra line and an old key so the check below can see that other=1 is kept and
        // the old access_key value is replaced, not duplicated.
        Files.write(TENANT, Arrays.asList("other=1", "transfer.access_key=old"));
        mvc.perform(post("/save").param("username", "demo").param("password", "demo123"))
                .andExpect(jsonPath("$.code").value("SUCCESS"));
        String saved = tenant();
        assertThat(saved).matches("other=1\r\ntransfer\\.access_key=\\w+\r\ntransfer\\.access_secret=\\w+\r\n");

        // The refusal surfaces as an exception out of perform rather than as a JSON error, and
        // hasRootCauseMessage looks through its wrapping.
        assertThatThrownBy(() -> mvc.perform(post("/save").param("username", "demo").param("password", "demo123")
                .with(REMOTE))).hasRootCauseMessage("您无权操作");
        // With a wrong password the token stub answers status false, so the file must stay
        // byte-for-byte as the first save left it.
        mvc.perform(post("/save").param("username", "demo").param("password", "wrong"))
                .andExpect(jsonPath("$.code").value("ERROR"))
                .andExpect(jsonPath("$.message").value("操作失败"));
        assertThat(tenant()).isEqualTo(saved);
    }

    @Test
    void installAsksUntilAccepted() throws Exception {
        Files.deleteIfExists(TENANT);
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The first line is refused by the token stub, so the prompt appears twice and splitting
        // on it gives 3 parts: the banner, the failed attempt and the accepted one.
        System.setIn(new ByteArrayInputStream("demo wrong\ndemo demo123\n".getBytes()));
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        // Streams are restored in finally so a failing install cannot leave later tests reading
        // this fake input.
        try {
            GatewayApplication.main(new String[]{"install"});
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        String text = printed.toString("UTF-8");
        assertThat(text).startsWith("setup.bat: install taishansummer").endsWith("操作成功\n");
        assertThat(text.split("Enter account: ")).hasSize(3);
        assertThat(tenant()).contains("transfer.access_key=", "transfer.access_secret=");
    }

    @Test
    void saveKeyOnlyFromThisMachine() throws Exception {
        mvc.perform(post("/saveKey").param("key", "k1").param("secret", "s1"))
                .andExpect(jsonPath("$.code").value("SUCCESS"));
        assertThatThrownBy(() -> mvc.perform(post("/saveKey").param("key", "k2").param("secret", "s2").with(REMOTE)))
                .hasRootCauseMessage("您无权操作");
        assertThat(tenant()).contains("transfer.access_key=k1\r\n", "transfer.access_secret=s1\r\n");
    }

    @Test
    void restartStopsThenStartsTheServices() throws Exception {
        Path log = Paths.get("net.log");
        Files.deleteIfExists(log);
        assertThatThrownBy(() -> mvc.perform(post("/restart").with(REMOTE))).hasRootCauseMessage("您无权操作");
        // The restart runs in the background, so the test waits for all 8 log lines and then
        // requires every stop before any start.
        mvc.perform(post("/restart")).andExpect(jsonPath("$.code").value("SUCCESS"));
        await(() -> Files.readAllLines(log).size() == 8);
        assertThat(Files.readAllLines(log)).containsExactly("stop KushuBasic", "stop KushuSchedule",
                "stop KushuTransfer", "stop KushuFinance", "start KushuBasic", "start KushuSchedule",
                "start KushuTransfer", "start KushuFinance");
    }

    @Test
    void upgradeRunsTheScript() throws Exception {
        Path log = Paths.get("download/upgrade.log");
        Files.deleteIfExists(log);
        assertThatThrownBy(() -> mvc.perform(post("/upgrade").with(REMOTE))).hasRootCauseMessage("您无权操作");
        mvc.perform(post("/upgrade")).andExpect(jsonPath("$.code").value("SUCCESS"));
        // The log may not exist yet, so readAllLines throwing counts as not ready inside await.
        await(() -> Files.readAllLines(log).get(0).startsWith("upgrade ran at"));
    }

    @Test
    void proxiesByTheRouteFromNacos() throws Exception {
        mvc.perform(get("/backend/configs?dataId=gateway.properties"))
                .andExpect(content().string(new String(Files.readAllBytes(NACOS), "UTF-8")));
    }

    @Test
    void nacosChangeReachesFoo() throws Exception {
        // Changing the file changes its MD5, which the Nacos stub's listener reports, and the
        // gateway is expected to reload foo; the file is left at 2 afterwards.
        writeNacos("2");
        await(() -> "2".equals(ReflectionTestUtils.getField(gateway, "foo")));
    }
}
