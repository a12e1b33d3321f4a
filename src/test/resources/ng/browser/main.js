classpath main.js
