<?xml version="1.0" encoding="UTF-8"?>
<update>
	<apk-version>1</apk-version>
	<data-version>2</data-version>
	<patch-version>2</patch-version>
	<apk-md5>fb65eaf678a3fbbeff3deb85d58f45f2</apk-md5>
	<data-md5>652058b8dda4d1946e06e6d6c186a023</data-md5>
	<patch-md5>a86f02200139fee69cda4de792a3da74</patch-md5>
	<mirror>http://127.0.0.1:8080/</mirror>
</update>
