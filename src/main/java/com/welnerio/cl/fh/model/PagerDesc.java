package com.welnerio.cl.fh.model;

/**
 * 分页描述，WebFragment 以它作字段类型
 */
public class PagerDesc {
}
