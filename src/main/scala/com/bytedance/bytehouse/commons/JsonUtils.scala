package com.bytedance.bytehouse.commons

import scala.util.Try

import shaded.bytehouse.com.fasterxml.jackson.databind.JavaType
import shaded.bytehouse.com.fasterxml.jackson.databind.json.JsonMapper

object JsonUtils {

  // The Scala module is found through its service entry: its Scala signatures name the packages
  // it had before relocation, so this code cannot refer to it by type.
  private lazy val mapper = JsonMapper.builder().findAndAddModules().build()

  private def javaTypeOf(manifest: Manifest[_]): JavaType = {
    val typeFactory = mapper.getTypeFactory
    val cls = manifest.runtimeClass
    manifest.typeArguments.map(javaTypeOf) match {
      case Nil => typeFactory.constructType(cls)
      case List(key, value) if classOf[collection.Map[_, _]].isAssignableFrom(cls) =>
        typeFactory.constructMapLikeType(cls, key, value)
      case List(element) if classOf[Iterable[_]].isAssignableFrom(cls) =>
        typeFactory.constructCollectionLikeType(cls, element)
      case arguments => typeFactory.constructParametricType(cls, arguments: _*)
    }
  }

  object Implicits {

    implicit class JsonStringOps(val json: String) extends AnyVal {

      def unmarshalledAs[T: Manifest]: Try[T] = Try(mapper.readValue[T](json, javaTypeOf(manifest[T])))

      def unmarshalledAsSeq: Try[Seq[Any]] = unmarshalledAs[Seq[Any]]
    }
  }

}
