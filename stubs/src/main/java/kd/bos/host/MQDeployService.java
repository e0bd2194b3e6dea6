// Stand-in for the Cosmic platform's MQDeployService (the deploy service MC's self-upgrade calls through
// DispatchServiceHelper): deployMC type u fetches the DM at dmurl and runs it in the background on MC's own database:
// its SQL files (DmRunner), then the IUpgradeService classes the DM names (entry upgradeservice.txt, one class a line);
// types p and s answer the task's status (2 running, 1 success, 0 failed), warn and logs. Tasks are kept in process.
package kd.bos.host;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.db.DBRoute;
import kd.bos.host.data.HostDatabase;
import kd.bos.host.outside.DmRunner;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

import org.apache.commons.io.IOUtils;

public class MQDeployService {

    /** DM 中列出升级插件（IUpgradeService 实现类）的文件 */
    public static final String UPGRADE_SERVICES = "upgradeservice.txt";

    private static final String RUNNING = "2";
    private static final String SUCCESS = "1";
    private static final String FAILED = "0";

    private static final class Task {
        volatile String status = RUNNING;
        final List<String> log = new CopyOnWriteArrayList<>();
    }

    private final AtomicLong ids = new AtomicLong(System.currentTimeMillis());
    private final Map<String, Task> tasks = new ConcurrentHashMap<>();
    private final ExecutorService runner = Executors.newCachedThreadPool();

    @SuppressWarnings("unchecked")
    public Map<String, Object> deployMC(Map<String, Object> request) {
        String type = String.valueOf(request.get("type"));
        Map<String, Object> params = (Map<String, Object>) request.get("params");
        Map<String, Object> rs = new HashMap<>();
        Map<String, Object> data = new HashMap<>();
        if ("u".equals(type)) {
            String taskId = String.valueOf(ids.incrementAndGet());
            Task task = new Task();
            tasks.put(taskId, task);
            runner.execute(() -> run(task, params));
            data.put("taskid", taskId);
        } else if ("p".equals(type) || "s".equals(type)) {
            Task task = tasks.get(String.valueOf(params.get("taskid")));
            if (task == null) {
                rs.put("success", false);
                rs.put("message", "任务不存在：" + params.get("taskid"));
                return rs;
            }
            data.put("status", task.status);
            data.put("warn", false);
            data.put("logs", String.join("\n", task.log));
        } else {
            rs.put("success", false);
            rs.put("message", "不支持的类型：" + type);
            return rs;
        }
        rs.put("success", true);
        rs.put("data", data);
        return rs;
    }

    private void run(Task task, Map<String, Object> params) {
        String url = String.valueOf(params.get("dmurl"));
        String name = url.substring(url.lastIndexOf('/') + 1);
        try {
            task.log.add("获取DM：" + url);
            byte[] dm;
            try (InputStream in = new URL(url).openStream()) {
                dm = IOUtils.toByteArray(in);
            }
            try (Connection conn = HostDatabase.open()) {
                DmRunner.run(name, dm, conn, task.log);
            }
            task.status = upgradeServices(task, dm, name, String.valueOf(params.get("ver"))) ? SUCCESS : FAILED;
        } catch (Exception e) {
            task.log.add("deploy script error：" + e);
            task.status = FAILED;
        }
    }

    /** 依次执行 DM 所列的升级插件；有一个失败即失败 */
    private static boolean upgradeServices(Task task, byte[] dm, String name, String ver) throws IOException {
        boolean ok = true;
        for (String cls : services(dm)) {
            task.log.add("执行升级插件：" + cls);
            try {
                IUpgradeService service = (IUpgradeService) Class.forName(cls, true,
                        MQDeployService.class.getClassLoader()).newInstance();
                UpgradeResult result = service.afterExecuteSqlWithResult(ver, "", DBRoute.base.toString(), name);
                task.log.add(cls + (result.isSuccess() ? " 执行成功：" : " 执行失败：") + result.getLog());
                ok &= result.isSuccess();
            } catch (ReflectiveOperationException | RuntimeException e) {
                task.log.add(cls + " 执行失败：" + e);
                ok = false;
            }
        }
        return ok;
    }

    private static List<String> services(byte[] dm) throws IOException {
        List<String> classes = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(dm), StandardCharsets.UTF_8)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.getName().endsWith(UPGRADE_SERVICES)) {
                    for (String line : IOUtils.toString(zip, StandardCharsets.UTF_8).split("\\r?\\n")) {
                        if (!line.trim().isEmpty()) {
                            classes.add(line.trim());
                        }
                    }
                }
            }
        }
        return classes;
    }
}
