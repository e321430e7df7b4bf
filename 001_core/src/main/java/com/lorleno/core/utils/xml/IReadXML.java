package com.lorleno.core.utils.xml;

import java.io.IOException;
import java.util.List;

/**
 * 读取xml文档
 */
public interface IReadXML {
    /**
     * 根据当前的app的实现模块的资源路径读取xml文档
     */
    List<IXMLParse> readXML(String resourcePath) throws IOException;

    /**
     *根据实现模块的目录下的resources/XML文件加下面的所有xml文件
     */
    List<IXMLParse> readModXML() throws IOException;
}
