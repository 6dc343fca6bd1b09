/*
 * Wires the data layer around one Hikari pool built from the jdbc.* settings. Both JDBC templates
 * and the transaction manager receive that pool. The third.* settings fill a ThirdPlatformConfig,
 * which in turn supplies the WXBizMsgCrypt. testWhiteCordeList is exposed as a List<String> bean.
 * main builds the context from this class and then parks its own thread.
 */
package com.ixtavan.umgzh.dal;

import java.beans.PropertyDescriptor;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.sql.DataSource;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;

import com.ixtavan.umgzh.dal.common.ThirdPlatformConfig;
import com.ixtavan.umgzh.dal.util.aes.WXBizMsgCrypt;
import com.alibaba.dubbo.config.spring.context.annotation.EnableDubbo;
import com.zaxxer.hikari.HikariDataSource;

/**
 * The start: scans the service and data layer, reads application.properties and defines the beans
 * the code injects but no class declares; Dubbo (@EnableDubbo) takes the dubbo.* settings and
 * exports the Dubbo @Service classes under com.ixtavan. main keeps the context running until the
 * JVM stops.
 */
@Configuration
@ComponentScan("com.ixtavan.umgzh.dal")
@PropertySource("classpath:application.properties")
@EnableDubbo(scanBasePackages = "com.ixtavan")
public class Application {

    @Bean
    public DataSource dataSource(@Value("${jdbc.url}") String url, @Value("${jdbc.username}") String username,
            @Value("${jdbc.password}") String password) {
        // Only the URL, user and password are set; every other pool setting keeps Hikari's
        // default.
        HikariDataSource dataSource = new HikariDataSource();
        dataSource.setJdbcUrl(url);
        dataSource.setUsername(username);
        dataSource.setPassword(password);
        return dataSource;
    }

    @Bean
    public JdbcTemplate jdbcTemplate(DataSource dataSource) {
        return new JdbcTemplate(dataSource);
    }

    @Bean
    public NamedParameterJdbcTemplate namedParameterJdbcTemplate(DataSource dataSource) {
        return new NamedParameterJdbcTemplate(dataSource);
    }

    @Bean
    public DataSourceTransactionManager transactionManager(DataSource dataSource) {
        // Built on the same DataSource instance as both templates, so template statements run
        // inside a transaction started here use the same thread-bound connection.
        return new DataSourceTransactionManager(dataSource);
    }

    /** Each writable ThirdPlatformConfig field from the setting "third." + its name. */
    @Bean
    public ThirdPlatformConfig thirdPlatformConfig(Environment environment) {
        BeanWrapper config = new BeanWrapperImpl(new ThirdPlatformConfig());
        for (PropertyDescriptor property : config.getPropertyDescriptors()) {
            // Read-only properties, such as the class property that comes from getClass, are
            // skipped because setting them would throw.
            if (config.isWritableProperty(property.getName())) {
                // A missing key sets the field to null. For example, property token reads
                // third.token; non-String fields go through the wrapper's type conversion.
                config.setPropertyValue(property.getName(), environment.getProperty("third." + property.getName()));
            }
        }
        return (ThirdPlatformConfig) config.getWrappedInstance();
    }

    @Bean
    public WXBizMsgCrypt weixinMsgCrypt(ThirdPlatformConfig config) {
        // Arguments are passed in the order token, encodingAesKey, appId, taken from the already
        // filled config bean.
        return new WXBizMsgCrypt(config.getToken(), config.getEncodingAesKey(), config.getAppId());
    }

    @Bean
    public List<String> testWhiteCordeList(@Value("${testWhiteCordeList}") String appIds) {
        // The split does not trim, so "a, b" gives "a" and " b", and the returned list is
        // fixed-size.
        return Arrays.asList(appIds.split(","));
    }

    public static void main(String[] args) throws InterruptedException {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Application.class);
        context.registerShutdownHook();
        // Nothing counts this latch down, so main waits until the JVM stops; the hook registered
        // above then closes the context.
        new CountDownLatch(1).await();
    }
}
