/*
 * Stand-in for the com.taobao.pandora plug-in container, which cannot be had. It lays out a sar
 * (version.properties, lib with the container's own jar, plugins with a .jar.plugin per plug-in,
 * extracted under the tmp path), offers the host info, shared class, pandolet and qos services in
 * its context, and deploys the eagleeye-core module: its StatLog and MetricsControl pandolets, its
 * command provider and its exported classes. Plug-ins the host deploys get their pandolets
 * created from their class names and initialised as the container does.
 */
package com.taobao.pandora.service;

import com.taobao.eagleeye.EagleEyeCommandProvider;
import com.taobao.eagleeye.MetricsControlPandolet;
import com.taobao.eagleeye.StatLogPandolet;
import com.taobao.pandora.api.domain.Module;
import com.taobao.pandora.api.service.hostinfo.HostInfoService;
import com.taobao.pandora.api.service.sharedclass.SharedClassService;
import com.taobao.pandora.pandolet.domain.PandoletConfig;
import com.taobao.pandora.pandolet.domain.PandoletSupport;
import com.taobao.pandora.pandolet.service.PandoletService;
import com.taobao.pandora.qos.service.CommandExecutor;
import com.taobao.pandora.qos.service.CommandManager;
import com.taobao.pandora.service.pandolet.PandoletContainer;
import com.taobao.pandora.service.qos.CommandContainer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

public class PandoraStandIn {

    public static final String EAGLEEYE_CORE = "eagleeye-core";

    private static final String[] EAGLEEYE_EXPORTS = {"EagleEye", "StatLogger", "StatEntry", "EagleEyeConfig"};

    private final ContainerContext context = new ContainerContext();

    private final PandoletContainer pandolets = new PandoletContainer();

    private final CommandContainer commands = new CommandContainer();

    private final Map<String, List<Class<?>>> exports = new ConcurrentHashMap<String, List<Class<?>>>();

    private final Properties versions = new Properties();

    private PandoraStandIn() {
    }

    public static PandoraStandIn start(final File sar, File tmp) throws Exception {
        final PandoraStandIn pandora = new PandoraStandIn();
        pandora.layOut(sar, tmp);
        final File versionFile = new File(sar, "version.properties");
        InputStream in = new FileInputStream(versionFile);
        pandora.versions.load(in);
        in.close();
        pandora.context.addService(HostInfoService.class, new HostInfoService() {
            @Override
            public String getPandoraVersion() {
                return pandora.versions.getProperty("pandora");
            }

            @Override
            public String getSarVersion() {
                return pandora.versions.getProperty("sar");
            }

            @Override
            public String getProjectName() {
                return System.getProperty("project.name");
            }

            @Override
            public Date getPackageTime() {
                return new Date(versionFile.lastModified());
            }
        });
        pandora.context.addService(SharedClassService.class, new SharedClassService() {
            @Override
            public List<Class<?>> getSharedClassList(String moduleName) {
                List<Class<?>> classes = pandora.exports.get(moduleName);
                return classes != null ? classes : new ArrayList<Class<?>>();
            }
        });
        pandora.context.addService(PandoletService.class, pandora.pandolets);
        pandora.context.addService(CommandManager.class, pandora.commands);
        pandora.context.addService(CommandExecutor.class, pandora.commands);

        pandora.addModule(EAGLEEYE_CORE, 10);
        pandora.register(EAGLEEYE_CORE, new StatLogPandolet());
        pandora.register(EAGLEEYE_CORE, new MetricsControlPandolet());
        pandora.commands.register(EAGLEEYE_CORE, new EagleEyeCommandProvider());
        URLClassLoader loader = new URLClassLoader(new URL[] {
                new File(tmp, "plugins/" + EAGLEEYE_CORE + "/lib/" + EAGLEEYE_CORE + ".jar").toURI().toURL()}, null);
        List<Class<?>> classes = new ArrayList<Class<?>>();
        for (String name : EAGLEEYE_EXPORTS) {
            classes.add(loader.loadClass("com.taobao.eagleeye." + name));
        }
        pandora.exports.put(EAGLEEYE_CORE, classes);
        return pandora;
    }

    /** Deploys a plug-in: its module, and its pandolets created from their class names. */
    public void deploy(String moduleName, String... pandoletClassNames) throws Exception {
        addModule(moduleName, 100);
        for (String className : pandoletClassNames) {
            register(moduleName, (PandoletSupport) Class.forName(className).newInstance());
        }
    }

    public ContainerContext getContext() {
        return context;
    }

    private void addModule(String name, int priority) {
        context.addModule(new Module(name, versions.getProperty(name, "unknown"), priority,
                System.currentTimeMillis(), Module.ModuleState.STARTED));
    }

    private void register(String moduleName, PandoletSupport pandolet) {
        pandolet.init(new PandoletConfig(pandolets));
        pandolets.register(moduleName, pandolet);
    }

    private void layOut(File sar, File tmp) throws IOException {
        new File(sar, "lib").mkdirs();
        new File(sar, "plugins").mkdirs();
        Files.write(new File(sar, "version.properties").toPath(), ("pandora=2.1.0-standin\nsar=2.1.0-standin\n"
                + EAGLEEYE_CORE + "=1.0.0\ntomcat-monitor=1.0.0\n").getBytes("UTF-8"));
        URL own = PandoraStandIn.class.getProtectionDomain().getCodeSource().getLocation();
        File ownJar = new File(own.getPath());
        if (ownJar.isFile()) {
            Files.copy(ownJar.toPath(), new File(sar, "lib/pandora-standin.jar").toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        ByteArrayOutputStream plugin = new ByteArrayOutputStream();
        JarOutputStream jar = new JarOutputStream(plugin);
        for (String name : EAGLEEYE_EXPORTS) {
            jar.putNextEntry(new JarEntry("com/taobao/eagleeye/" + name + ".class"));
            InputStream classFile = PandoraStandIn.class.getResourceAsStream("/com/taobao/eagleeye/" + name + ".class");
            copy(classFile, jar);
        }
        jar.putNextEntry(new JarEntry("eagleeye.properties"));
        jar.write("eagleeye.stat.logger=tomcat\n".getBytes("UTF-8"));
        jar.close();
        String lib = "lib/" + EAGLEEYE_CORE + ".jar";
        File extracted = new File(tmp, "plugins/" + EAGLEEYE_CORE + "/" + lib);
        extracted.getParentFile().mkdirs();
        Files.write(extracted.toPath(), plugin.toByteArray());
        OutputStream archive = new FileOutputStream(new File(sar, "plugins/" + EAGLEEYE_CORE + ".jar.plugin"));
        JarOutputStream pluginArchive = new JarOutputStream(archive);
        pluginArchive.putNextEntry(new JarEntry(lib));
        pluginArchive.write(plugin.toByteArray());
        pluginArchive.close();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        in.close();
    }
}
