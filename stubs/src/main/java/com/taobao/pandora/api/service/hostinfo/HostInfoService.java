/*
 * Stand-in for com.taobao.pandora.api.service.hostinfo.HostInfoService of the com.taobao.pandora
 * plug-in container, which cannot be had: versions of the container and its sar.
 */
package com.taobao.pandora.api.service.hostinfo;

import java.util.Date;

public interface HostInfoService {

    String getPandoraVersion();

    String getSarVersion();

    String getProjectName();

    Date getPackageTime();
}
