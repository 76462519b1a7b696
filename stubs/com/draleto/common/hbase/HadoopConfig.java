// Stand-in for the platform's HBase library: the Hadoop configuration of a job.
package com.draleto.common.hbase;

import org.apache.hadoop.conf.Configuration;

public class HadoopConfig extends Configuration {
}
