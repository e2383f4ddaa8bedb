/*
 * Spring configuration for the service package that sets up component scanning, a bean validator
 * and static resource mappings.
 */
package com.jf.serialscreen.service.config;

import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;

import org.hibernate.validator.HibernateValidator;
import org.hibernate.validator.HibernateValidatorConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
@ComponentScan(basePackages = {"com.jf.serialscreen.service"})
public class JFConfiguration implements WebMvcConfigurer {
    // Hibernate Validator with failFast set stops at the first violated constraint, so callers get
    // a single violation rather than all of them.
    @Bean
    public Validator validator() {
        ValidatorFactory validatorFactory = ((HibernateValidatorConfiguration) Validation.byProvider(HibernateValidator.class)
                .configure().failFast(true)).buildValidatorFactory();
        return validatorFactory.getValidator();
    }

    // Serves requests under /html/ and /ai/ from the same-named classpath folders, e.g.
    // /html/index.html from classpath:/html/index.html.
    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        registry.addResourceHandler("/html/**").addResourceLocations("classpath:/html/");
        registry.addResourceHandler("/ai/**").addResourceLocations("classpath:/ai/");
    }
}
