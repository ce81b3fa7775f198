/*
 * Plugs the path-tree aggregator into the host through Jackson: it registers
 * PathTreeAggregatorFactory as a named subtype under TYPE_NAME, so an aggregator spec of type
 * "pathTree" is deserialized into that factory. No Guice bindings are added.
 */
package io.imply.druid.paths;

import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.google.inject.Binder;

import java.util.Collections;
import java.util.List;

import org.apache.druid.initialization.DruidModule;

/**
 * Registers the path-tree aggregator with the host.
 */
public class PathsDruidModule implements DruidModule
{
  @Override
  public List<? extends Module> getJacksonModules()
  {
    // The named type maps the JSON type name to the factory class; without it a "pathTree" spec
    // would not resolve.
    return Collections.singletonList(
        new SimpleModule("PathsModule").registerSubtypes(
            new NamedType(PathTreeAggregatorFactory.class, PathTreeAggregatorFactory.TYPE_NAME)
        )
    );
  }

  @Override
  public void configure(Binder binder)
  {
  }
}
